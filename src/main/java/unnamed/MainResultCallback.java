package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.valmevex.EngineManager;
import com.valmevex.MainActivity;

/**
 * MainActivity's results. id 0: the save folder from the menu; 1: the save folder asked for by a
 * save, which then goes on; 2: the install screen.
 */
public class MainResultCallback implements OutcomeCallback {
    public final MainActivity activity;
    public final int id;

    public MainResultCallback(MainActivity activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public final void onOutcome(ActivityOutcome outcome) {
        MainActivity a = activity;
        if (id == 0) {
            a.handleSaveDirResult(outcome);
        } else if (id == 1) {
            if (a.handleSaveDirResult(outcome)) {
                new EngineTask(a, 1).start();
            }
        } else if (outcome.resultCode == Activity.RESULT_OK) {
            a.bindService(new Intent(a, EngineManager.class), a.engineConnection,
                    Activity.BIND_AUTO_CREATE);
            a.startService(new Intent(a, EngineManager.class));
        } else if (outcome.resultCode == -2) {
            a.showErrorMessage(outcome.data.getStringExtra("errMsg"));
        } else {
            a.finish();
        }
    }
}
