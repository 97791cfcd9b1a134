// Stand-in for androidx notification calls of API 29 (not served by Maven Central).
package unnamed;

import android.app.Notification;

public final class NotificationApi29 {
    public static void setAllowContextualActions(Notification.Builder builder, boolean allow) {
        builder.setAllowSystemGeneratedContextualActions(allow);
    }

    public static void clearBubbleMetadata(Notification.Builder builder) {
        builder.setBubbleMetadata(null);
    }
}
