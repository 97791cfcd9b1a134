package unnamed;

import android.widget.EditText;
import android.widget.SeekBar;

import com.valmevex.MainActivity;

/** Writes a slider's value, in hundredths from its left bound, into its decimal. */
public class SliderChangeListener implements SeekBar.OnSeekBarChangeListener {
    public final MainActivity activity;
    public final int left;
    public final EditText decimal;

    public SliderChangeListener(MainActivity activity, int left, EditText decimal) {
        this.activity = activity;
        this.left = left;
        this.decimal = decimal;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        decimal.setText(MainActivity.formatDecimal((progress + left) / 100f));
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
