package unnamed;

import android.view.View;
import android.widget.ArrayAdapter;

import com.valmevex.MainActivity;

/**
 * View work posted to the UI thread. id 0: the engine is started, so the character list, sliders and
 * buttons are set up; 1 and 2 show and hide progressBar; 3: a file was saved; 4 shows msg.
 */
public class UiTask implements Runnable {
    public final MainActivity activity;
    public final int id;
    public final String msg;

    public UiTask(MainActivity activity, int id, String msg) {
        this.activity = activity;
        this.id = id;
        this.msg = msg;
    }

    @Override
    public final void run() {
        MainActivity a = activity;
        switch (id) {
            case 0:
                a.charaSelect.setAdapter(new ArrayAdapter<>(a,
                        android.R.layout.simple_spinner_dropdown_item, a.engineManager.charaNames));
                a.bindSlider(a.speedSeekBar, a.speedDecimal, 50, 100, 200);
                a.bindSlider(a.pitchSeekBar, a.pitchDecimal, -15, 0, 15);
                a.bindSlider(a.intonationSeekBar, a.intonationDecimal, 0, 100, 200);
                a.bindSlider(a.volumeSeekBar, a.volumeDecimal, 0, 100, 200);
                a.bindSlider(a.prePhonemeSeekBar, a.prePhonemeDecimal, 0, 10, 150);
                a.bindSlider(a.postPhonemeSeekBar, a.postPhonemeDecimal, 0, 10, 150);
                a.resetDefaults();
                a.playButton.setOnClickListener(new MainClickListener(a, 0));
                a.saveButton.setOnClickListener(new MainClickListener(a, 1));
                a.shareButton.setOnClickListener(new MainClickListener(a, 2));
                a.resetButton.setOnClickListener(new MainClickListener(a, 3));
                a.clearButton.setOnClickListener(new MainClickListener(a, 4));
                break;
            case 1:
                a.progressBar.setVisibility(View.VISIBLE);
                break;
            case 2:
                a.progressBar.setVisibility(View.INVISIBLE);
                break;
            case 3:
                a.sequentialNum.setText(String.valueOf(
                        Integer.parseInt(a.sequentialNum.getText().toString()) + 1));
                a.shareButton.setEnabled(true);
                break;
            case 4:
                a.errorMessage.setText(msg);
                break;
        }
    }
}
