// Stand-in for the androidx result launcher (not served by Maven Central): starts for a result.
package unnamed;

import android.app.Activity;
import android.content.Intent;

public class ResultLauncher {
    private final Activity activity;
    private final int requestCode;

    public ResultLauncher(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public final void launch(Intent intent) {
        // Results arrive in onActivityResult, unlike androidx callbacks.
        activity.startActivityForResult(intent, requestCode);
    }
}
