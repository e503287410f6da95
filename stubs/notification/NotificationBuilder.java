/*
 * Stand-in for androidx.core.app.NotificationCompat.Builder under its readable field names: the
 * fields are set directly, build() makes a real android.app.Notification through
 * Notification.Builder, so NotificationManager.notify and Service.startForeground take it.
 */
package notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;

public class NotificationBuilder {
    public final Context context;
    public final String channelId;
    /** Отсюда берутся icon, defaults и flags. */
    public final Notification notification = new Notification();
    public CharSequence contentTitle, contentText;
    public PendingIntent contentIntent;
    public int priority;
    public String category;
    public Notification publicVersion;
    public long timeoutAfter;
    public boolean showWhen = true;
    public final ArrayList<NotificationAction> actions = new ArrayList<>();
    public int foregroundBehavior;
    public int progressMax, progress;
    public boolean indeterminate, silent;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
        notification.when = System.currentTimeMillis();
    }

    /** Обрезает текст до 5120 символов, как androidx. */
    public static CharSequence limitLength(CharSequence text) {
        return text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
    }

    public void setFlag(int flag) {
        notification.flags |= flag;
    }

    public Notification build() {
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        Notification n = notification;
        // Title and text reach the platform builder uncut; androidx's setContentTitle and
        // setContentText clip them to 5120 characters, which here happens only if a caller applies
        // limitLength.
        b.setWhen(n.when).setShowWhen(showWhen).setSmallIcon(n.icon).setDefaults(n.defaults)
                .setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent)
                .setPriority(priority).setCategory(category).setPublicVersion(publicVersion)
                .setOngoing((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((n.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setProgress(progressMax, progress, indeterminate);
        for (NotificationAction action : actions) {
            // Actions get a null icon, while a NotificationCompat.Action always carries the icon
            // given to it.
            b.addAction(new Notification.Action.Builder(null, action.title, action.intent).build());
        }
        if (Build.VERSION.SDK_INT >= 26 && timeoutAfter > 0) {
            b.setTimeoutAfter(timeoutAfter);
        }
        if (Build.VERSION.SDK_INT >= 31) {
            b.setForegroundServiceBehavior(foregroundBehavior).setSilent(silent);
        }
        Notification built = b.build();
        built.flags |= n.flags;
        return built;
    }
}
