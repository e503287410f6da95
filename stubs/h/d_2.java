/*
 * Stand-in for androidx.core.app.NotificationCompat.Builder under its minified names (as
 * UpdateManager calls it): the same builder as notification.NotificationBuilder, whose build()
 * makes the real Notification; a() copies these fields over first.
 */
package h;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import notification.NotificationBuilder;

public final class d_2 extends NotificationBuilder {
    /** Уведомление, в которое пишут icon и flags. */
    public final Notification t = notification;
    public CharSequence e, f_3;
    public PendingIntent g;
    public int h_3, j, k_3;
    public String m;
    public boolean l, u;

    public d_2(Context context, String channelId) {
        super(context, channelId);
    }

    public static CharSequence b(CharSequence text) {
        return limitLength(text);
    }

    public void c(int flag) {
        setFlag(flag);
    }

    public Notification a() {
        contentTitle = e;
        contentText = f_3;
        contentIntent = g;
        priority = h_3;
        category = m;
        progressMax = j;
        progress = k_3;
        indeterminate = l;
        silent = u;
        return build();
    }
}
