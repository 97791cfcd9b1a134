package unnamed;

import android.content.Intent;
import android.view.View;

import com.valmevex.MainActivity;

/** The main screen's buttons: id 0 play, 1 save, 2 share, 3 reset, 4 clear. */
public class MainClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int id;

    public MainClickListener(MainActivity activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public final void onClick(View view) {
        MainActivity a = activity;
        if (id == 0 || id == 1) {
            // Leaving a typed decimal puts it within its bounds before it is read.
            a.reset_focuses();
        }
        if (id == 0) {
            new EngineTask(a, 0).start();
        } else if (id == 1) {
            a.pendingName = a.sequentialNum.getText() + "_" + a.charaSelect.getSelectedItem() + ".wav";
            if (a.saveDirPath == null) {
                a.openSaveDirPicker(true);
            } else {
                new EngineTask(a, 1).start();
            }
        } else if (id == 2) {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("audio/wav");
            send.putExtra(Intent.EXTRA_STREAM, a.saveDirUri);
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            a.startActivity(Intent.createChooser(send, null));
        } else if (id == 3) {
            a.resetDefaults();
            a.reset_focuses();
        } else if (id == 4) {
            a.textInput.setText("");
        }
    }
}
