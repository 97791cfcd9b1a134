// Stand-in for the androidx fragment transaction (not served by Maven Central), over the framework's.
package unnamed;

import android.app.Fragment;
import android.app.FragmentTransaction;

public class FragmentOperations {
    private final FragmentTransaction transaction;

    public FragmentOperations(FragmentRegistry manager) {
        transaction = manager.manager().beginTransaction();
    }

    /** op 1 adds, 2 replaces what the container holds. */
    public final void addOperation(int containerId, Fragment fragment, String tag, int op) {
        if (op == 1) {
            transaction.add(containerId, fragment, tag);
        } else if (op == 2) {
            transaction.replace(containerId, fragment, tag);
        }
    }

    public final void commitTransaction(boolean allowStateLoss) {
        if (allowStateLoss) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }
}
