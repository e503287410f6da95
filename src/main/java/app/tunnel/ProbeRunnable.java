/*
 * Runs one reachability probe for a target. It records the elapsed time and resulting state in a
 * shared ReachTracker and wakes any thread waiting on the tracker's lock. For the primary target
 * it also sets the tracker's verdict.
 */
package app.tunnel;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function2;

public final class ProbeRunnable implements Runnable {
    public final Function2 probe;
    public final Target key;
    public final int timeoutMs;
    public final ReachTracker results;
    public final Target primaryKey;
    public final Function2 fallbackProbe;

    public ProbeRunnable(Function2 probe, Target target, int timeoutMs, ReachTracker reachTracker, Target primaryTarget, Function2 fallbackProbe) {
        this.probe = probe;
        this.key = target;
        this.timeoutMs = timeoutMs;
        this.results = reachTracker;
        this.primaryKey = primaryTarget;
        this.fallbackProbe = fallbackProbe;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Function2 prober = this.probe;
        Target target = this.key;
        int timeoutMs = this.timeoutMs;
        ReachTracker reachTracker = this.results;
        Target primaryTarget = this.primaryKey;
        Function2 fallback = this.fallbackProbe;
        ReachState state;
        try {
            // Any exception from the probe is recorded as ReachState.UNKNOWN rather than
            // propagating.
            state = (ReachState) prober.invoke(target, timeoutMs);
        } catch (Throwable e) {
            state = ReachState.UNKNOWN;
        }
        // Latency is counted in milliseconds from the tracker's startNanos, so all targets share
        // one time base.
        reachTracker.latencies.put(target, (System.nanoTime() - reachTracker.startNanos) / 1000000);
        reachTracker.states.put(target, state);
        Object lock = reachTracker.lock;
        synchronized (lock) {
            lock.notifyAll();
        }
        // The verdict depends on the state's ordinal. Ordinal 0 runs the fallback probe with a
        // 4000 ms timeout, 1 gives false, 2 leaves null, and any other ordinal throws. A fallback
        // that throws also leaves null.
        if (target.equals(primaryTarget)) {
            int ordinal = state.ordinal();
            Boolean verdict = null;
            if (ordinal != 0) {
                if (ordinal != 1) {
                    if (ordinal != 2) {
                        throw new NoWhenBranchMatchedException();
                    }
                } else {
                    verdict = Boolean.FALSE;
                }
            } else {
                try {
                    verdict = (Boolean) fallback.invoke(target, 4000);
                } catch (Throwable e) {
                }
            }
            reachTracker.verdict = verdict;
        }
    }
}
