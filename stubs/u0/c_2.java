/*
 * Stand-in for androidx.work.impl.utils.CancelWorkRunnable by unique name (minified u0.c_2):
 * cancels every unfinished item under the name (see l0.p_2.cancelUnique).
 */
package u0;

import l0.p_2;

public final class c_2 implements Runnable {
    private final p_2 manager;
    private final String name;

    public c_2(p_2 manager, String name, boolean allowReschedule) {
        this.manager = manager;
        this.name = name;
    }

    @Override
    public void run() {
        manager.cancelUnique(name);
    }
}
