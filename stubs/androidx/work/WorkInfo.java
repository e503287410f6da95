/*
 * Stand-in for androidx.work.WorkInfo: a snapshot of one work item. state is 1 ENQUEUED,
 * 2 RUNNING, 3 SUCCEEDED, 4 FAILED, 5 BLOCKED or 6 CANCELLED.
 */
package androidx.work;

import java.util.Set;

public final class WorkInfo {
    public final int state;
    public final Set tags;
    public final Data outputData, progress;
    public final int runAttemptCount;

    public WorkInfo(int state, Set tags, Data outputData, Data progress, int runAttemptCount) {
        this.state = state;
        this.tags = tags;
        this.outputData = outputData;
        this.progress = progress;
        this.runAttemptCount = runAttemptCount;
    }
}
