/*
 * The app's notification channel definitions (API 26+): the service channel "service_v2" and the
 * promo channel "promo" that notify.show posts to, the VPN service channel "tunnel" and the update
 * channel "updates" (both low importance), plus the empty API-level guards that callers run before
 * building channels, and the colour space used for decoded images.
 */
package app.display;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.ColorSpace;

public final class NotificationChannels {
    public static final String SERVICE_ID = "service_v2";
    public static final String PROMO_ID = "promo";
    /** Прежний канал службы: звук у существующего канала не меняется, поэтому он заменён на _v2. */
    public static final String LEGACY_SERVICE_ID = "service";

    /** Guard before channel calls on API 26+; nothing to prepare. */
    public static void prepare() {
    }

    /** Guard before channel-group calls on API 26+; channels here use no group. */
    public static void ensureGroup() {
    }

    public static NotificationChannel serviceChannel() {
        return new NotificationChannel(SERVICE_ID, "Уведомления", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void applyLights(NotificationChannel channel) {
        channel.enableLights(true);
    }

    public static void applyVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    /** Убирает прежний канал службы, если он остался от старой версии. */
    public static void registerLegacy(NotificationManager manager) {
        if (manager.getNotificationChannel(LEGACY_SERVICE_ID) != null) {
            manager.deleteNotificationChannel(LEGACY_SERVICE_ID);
        }
    }

    public static NotificationChannel promoChannel() {
        return new NotificationChannel(PROMO_ID, "Новости", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void applyPromoSettings(NotificationChannel channel) {
        channel.setShowBadge(true);
    }

    public static NotificationChannel tunnelChannel() {
        return new NotificationChannel("tunnel", "VPN", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel updatesChannel(String name) {
        return new NotificationChannel("updates", name, NotificationManager.IMPORTANCE_LOW);
    }

    public static void mute(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    public static void hideBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static ColorSpace colorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }
}
