/*
 * Stand-in for androidx.work.impl.utils.StatusRunnable for unique work (minified k0.l_2): run()
 * sets d to the WorkInfo list (oldest first) of the unique work. UpdateManager builds it without
 * a name, and its only unique work is "talrovo-update-download", so that is the name asked.
 */
package k0;

import l0.p_2;
import v0.k_2;

public final class l_2 implements Runnable {
    public final k_2 d = new k_2();
    private final p_2 manager;

    public l_2(p_2 manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            d.set(manager.infos("talrovo-update-download"));
        } catch (Throwable t) {
            d.setException(t);
        }
    }
}
