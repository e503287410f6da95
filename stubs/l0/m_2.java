/*
 * Stand-in for androidx.work.impl.WorkContinuationImpl (minified l0.m_2): unique work under a
 * name with an existing-work policy (1 REPLACE, 2 KEEP); a() enqueues it. The last constructor
 * argument is the Kotlin default-argument mask and is ignored.
 */
package l0;

import java.util.List;

import workchain.EnqueueChain;

public final class m_2 extends EnqueueChain {
    private final p_2 manager;
    private final String name;
    private final int policy;

    public m_2(p_2 manager, String name, int policy, List requests, int unused) {
        super(requests);
        this.manager = manager;
        this.name = name;
        this.policy = policy;
    }

    public void a() {
        manager.enqueue(name, policy, workItems);
    }
}
