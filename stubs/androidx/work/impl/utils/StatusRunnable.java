/*
 * Stand-in for androidx.work.impl.utils.StatusRunnable for unique work: run()
 * sets future to the WorkInfo list (oldest first) of the unique work. UpdateManager builds it without
 * a name, and its only unique work is "talrovo-update-download", so that is the name asked.
 */
package androidx.work.impl.utils;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.futures.SettableFuture;

public final class StatusRunnable implements Runnable {
    public final SettableFuture future = new SettableFuture();
    private final WorkManagerImpl manager;

    public StatusRunnable(WorkManagerImpl manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            future.set(manager.infos("talrovo-update-download"));
        } catch (Throwable t) {
            future.setException(t);
        }
    }
}
