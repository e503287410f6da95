/*
 * Stand-in for the notification-channel helpers merged into this class (API 26+): a = the VPN
 * service channel "tunnel", b = the update channel "updates" under the given name, both low
 * importance; n mutes a channel, g hides its badge.
 */
package io.flutter.view;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class r_2 {
    public static NotificationChannel a() {
        return new NotificationChannel("tunnel", "VPN", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel b(String name) {
        return new NotificationChannel("updates", name, NotificationManager.IMPORTANCE_LOW);
    }

    public static void n(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    public static void g(NotificationChannel channel) {
        channel.setShowBadge(false);
    }
}
