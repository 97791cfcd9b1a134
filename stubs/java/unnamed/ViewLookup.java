// Stand-in for the androidx view-binding lookup (not served by Maven Central).
package unnamed;

import android.view.View;
import android.view.ViewGroup;

public final class ViewLookup {
    /** Looks for the id below root's children; root itself does not count. */
    public static View findChildById(View root, int id) {
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View view = group.getChildAt(i).findViewById(id);
                if (view != null) {
                    return view;
                }
            }
        }
        return null;
    }
}
