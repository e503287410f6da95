/*
 * Stand-in for androidx.core.app.NotificationManagerCompat under its minified names (the same
 * thing as notification.NotifierCompat): field b is the system NotificationManager, a() posts.
 */
package h;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import notification.NotifierCompat;

public final class r_2 extends NotifierCompat {
    public final NotificationManager b = manager;

    public r_2(Context context) {
        super(context);
    }

    public void a(String tag, int id, Notification notification) {
        notify(tag, id, notification);
    }
}
