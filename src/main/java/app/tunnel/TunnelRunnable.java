/*
 * Wraps a task as a Runnable that runs through the supervisor's runGuarded.
 */
package app.tunnel;

import kotlin.jvm.functions.Function0;

public final class TunnelRunnable implements Runnable {

    public final int kind;
    public final ConnectionSupervisor service;
    public final Function0 task;

    public TunnelRunnable(ConnectionSupervisor service, Function0 task, int kind) {
        this.kind = kind;
        this.service = service;
        this.task = task;
    }

    @Override
    public final void run() {
        // Both kinds behave identically, calling runGuarded on the wrapped task.
        switch (kind) {
            case 0:
                service.runGuarded(task);
                return;
            default:
                service.runGuarded(task);
        }
    }
}
