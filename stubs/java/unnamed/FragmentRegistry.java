// Stand-in for the androidx fragment manager (not served by Maven Central), over the framework's.
package unnamed;

import android.app.Activity;
import android.app.FragmentManager;

public class FragmentRegistry {
    private final Activity activity;

    public FragmentRegistry(Activity activity) {
        this.activity = activity;
    }

    /** The framework manager exists only once the activity is attached, so it is asked for late. */
    final FragmentManager manager() {
        return activity.getFragmentManager();
    }
}
