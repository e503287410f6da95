/*
 * Stand-in for androidx.core.content.ContextCompat's API 33 receiver registration: the flags
 * (RECEIVER_EXPORTED / RECEIVER_NOT_EXPORTED) go to the system as given.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

public final class ReceiverCompat33 {
    private ReceiverCompat33() {
    }

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter,
            String permission, Handler scheduler, int flags) {
        return context.registerReceiver(receiver, filter, permission, scheduler, flags);
    }
}
