/*
 * Stand-in for androidx.work.impl.utils.CancelWorkRunnable by unique name:
 * cancels every unfinished item under the name (see androidx.work.impl.WorkManagerImpl.cancelUnique).
 */
package androidx.work.impl.utils;

import androidx.work.impl.WorkManagerImpl;

public final class CancelWorkRunnable implements Runnable {
    private final WorkManagerImpl manager;
    private final String name;

    public CancelWorkRunnable(WorkManagerImpl manager, String name, boolean allowReschedule) {
        this.manager = manager;
        this.name = name;
    }

    @Override
    public void run() {
        manager.cancelUnique(name);
    }
}
