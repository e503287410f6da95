/*
 * Stand-in for androidx.work.WorkInfo (minified k0.c0_2): a snapshot of one work item. b is the
 * state (1 ENQUEUED, 2 RUNNING, 3 SUCCEEDED, 4 FAILED, 5 BLOCKED, 6 CANCELLED), c the tags, d the
 * output, e the progress, f the run attempt count.
 */
package k0;

import java.util.Set;

public final class c0_2 {
    public final int b;
    public final Set c;
    public final f_2 d, e;
    public final int f;

    public c0_2(int state, Set tags, f_2 output, f_2 progress, int runAttemptCount) {
        b = state;
        c = tags;
        d = output;
        e = progress;
        f = runAttemptCount;
    }
}
