// Stand-in for androidx notification helpers (not served by Maven Central) that EngineManager calls.
package unnamed;

import android.app.Notification;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class CompatUtils {
    /** Both lists in one; null when both are null or empty. */
    public static List<String> mergeLists(List<String> first, List<String> second) {
        // Duplicates stay in the list here, whereas androidx merges the two lists through a set so
        // that each name appears once.
        ArrayList<String> merged = new ArrayList<>();
        if (first != null) {
            merged.addAll(first);
        }
        if (second != null) {
            merged.addAll(second);
        }
        return merged.isEmpty() ? null : merged;
    }

    public static List<String> personNames(List<?> persons) {
        ArrayList<String> names = new ArrayList<>();
        for (Object person : persons) {
            names.add(String.valueOf(person));
        }
        return names;
    }

    public static Bundle getExtras(Notification notification) {
        return notification.extras;
    }
}
