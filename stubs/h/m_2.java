/*
 * Stand-in for androidx NotificationManagerCompat.areNotificationsEnabled under its minified name
 * (the same call as notification.NotificationUtils.areEnabled).
 */
package h;

import android.app.NotificationManager;

import notification.NotificationUtils;

public final class m_2 {
    private m_2() {
    }

    public static boolean a(NotificationManager manager) {
        return NotificationUtils.areEnabled(manager);
    }
}
