// Stand-in for androidx notification action extras (not served by Maven Central).
package unnamed;

import android.os.Bundle;
import android.util.SparseArray;

import java.util.List;

public final class ActionExtras {
    /** Each action's extras under its index; null when no action has any. */
    public static SparseArray<Bundle> buildMap(List<Bundle> actionExtras) {
        SparseArray<Bundle> map = null;
        for (int i = 0; i < actionExtras.size(); i++) {
            if (actionExtras.get(i) != null) {
                if (map == null) {
                    map = new SparseArray<>();
                }
                map.put(i, actionExtras.get(i));
            }
        }
        return map;
    }
}
