/*
 * Stand-in for androidx.core.app.NotificationManagerCompat: posts through the system
 * NotificationManager.
 */
package notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class NotifierCompat {
    public final NotificationManager manager;

    /**
     * The real NotificationManagerCompat has a private constructor and is obtained through
     * from(context).
     */
    public NotifierCompat(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void notify(String tag, int id, Notification notification) {
        manager.notify(tag, id, notification);
    }
}
