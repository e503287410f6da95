/*
 * Static holder for the tunnel state shared across the process. The static block creates the
 * main-thread handler and an event queue backed by a SerialExecutor(2) with an empty listener
 * list. It also sets the DISCONNECTED state and stamps it with the current elapsed time. setState then
 * replaces the state and hands each change to that executor.
 */
package app.tunnel;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;

import app.events.EventQueue;
import app.concurrent.SerialExecutor;

/** Process-wide tunnel state: the current value, the time of its last change and the
 *  queue that notifies subscribers. */
public abstract class TunnelStateHolder {
    /** Handler on the main thread. */
    public static final Handler mainHandler;

    /** Queue that delivers state changes to subscribers. */
    public static final EventQueue bus;

    public static volatile TunnelStatus state;

    /** SystemClock.elapsedRealtime() of the last change of the state's kind. */
    public static volatile long lastChangeMs;

    static {
        Looper mainLooper = Looper.getMainLooper();
        mainHandler = new Handler(mainLooper);
        SerialExecutor executor = new SerialExecutor(2);
        EventQueue queue = new EventQueue();
        queue.dispatcher = executor;
        queue.controllers = new ArrayList<>();
        bus = queue;
        state = TunnelStatus.DISCONNECTED;
        lastChangeMs = SystemClock.elapsedRealtime();
    }

    /** Stores the new state and notifies subscribers; an equal state is ignored. */
    public static void setState(TunnelStatus newState, TunnelStats stats) {
        // newState must not be null. Setting an equal state again does nothing, while a new state
        // of the same kind is stored and published but keeps the old lastChangeMs.
        if (newState.equals(state)) {
            return;
        }
        if (newState.stage != state.stage) {
            lastChangeMs = SystemClock.elapsedRealtime();
        }
        state = newState;
        EventQueue queue = bus;
        ((SerialExecutor) queue.dispatcher).submit(new ListDispatch(queue, newState, stats));
    }
}
