package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

import com.valmevex.InstallActivity;

/** Declining the terms (id 0) or cancelling a download (1, 2) ends the install, cancelled. */
public class DeclineClickListener implements DialogInterface.OnClickListener {
    public final InstallActivity activity;
    public final int id;

    public DeclineClickListener(InstallActivity activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
