/*
 * Stand-in for androidx NotificationManagerCompat.areNotificationsEnabled.
 */
package notification;

import android.app.NotificationManager;

public final class NotificationUtils {
    private NotificationUtils() {
    }

    public static boolean areEnabled(NotificationManager manager) {
        // Calls the platform directly, which needs API 24; androidx also answers on older
        // releases.
        return manager.areNotificationsEnabled();
    }
}
