/*
 * Static helpers that wrap the Context calls for registering broadcast receivers and starting
 * foreground services; Api33Impl registers with the flags passed to the system as given
 * (RECEIVER_EXPORTED / RECEIVER_NOT_EXPORTED).
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import common.ContextHelpers;

public abstract class ReceiverCompat {

    /**
     * Registers {@code receiver}. With bit 4 set in {@code flags} and no {@code permission},
     * the permission comes from {@link ContextHelpers#receiverPermission(Context)};
     * otherwise bit 1 of {@code flags} is passed on to the system.
     */
    public static Intent registerReceiver(
            Context context,
            BroadcastReceiver receiver,
            IntentFilter filter,
            String permission,
            Handler scheduler,
            int flags) {
        // Example: flags 5 with a null permission takes the first branch and ignores bit 1. Flags
        // 5 with a permission given, or flags 1, takes the second branch, where flags & 1 = 1 is
        // passed on; every other bit is dropped.
        return (flags & 4) != 0 && permission == null
                ? context.registerReceiver(receiver, filter, ContextHelpers.receiverPermission(context), scheduler)
                : context.registerReceiver(receiver, filter, permission, scheduler, flags & 1);
    }

    /** Starts the service described by {@code intent} as a foreground service. */
    public static ComponentName startForegroundServiceCompat(
            Context context, Intent intent) {
        return context.startForegroundService(intent);
    }

    public static final class Api33Impl {
        private Api33Impl() {
        }

        public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter,
                String permission, Handler scheduler, int flags) {
            return context.registerReceiver(receiver, filter, permission, scheduler, flags);
        }
    }
}
