/*
 * Stand-in for androidx.work.impl.WorkContinuationImpl: unique work under a name with an
 * existing-work policy (1 REPLACE, 2 KEEP) and its work requests; enqueue() enqueues it. The last
 * constructor argument is the Kotlin default-argument mask and is ignored.
 */
package androidx.work.impl;

import java.util.List;

public class WorkContinuationImpl {
    private final WorkManagerImpl manager;
    private final String name;
    private final int policy;
    public final List workItems;

    public WorkContinuationImpl(WorkManagerImpl manager, String name, int policy, List requests, int unused) {
        this.manager = manager;
        this.name = name;
        this.policy = policy;
        this.workItems = requests;
    }

    public void enqueue() {
        manager.enqueue(name, policy, workItems);
    }
}
