// Stand-in for the androidx fragment controller (not served by Maven Central): holds the host.
package unnamed;

import android.app.Activity;

public class FragmentController {
    public final FragmentHost host;

    public FragmentController(Activity activity) {
        host = new FragmentHost(new FragmentRegistry(activity));
    }
}
