/*
 * Stand-in for androidx.core.app.NotificationCompat.Action: a button title and the intent it
 * fires; NotificationBuilder.build turns it into a real Notification.Action.
 */
package notification;

import android.app.PendingIntent;

public final class NotificationAction {
    public final CharSequence title;
    public final PendingIntent intent;

    public NotificationAction(CharSequence title, PendingIntent intent) {
        this.title = title;
        this.intent = intent;
    }
}
