/*
 * Stand-in for androidx.work.WorkRequest under the name PlatformChannelHelpers' quota check uses;
 * k0.v_2 (the name UpdateManager uses) extends it.
 */
package work;

import t0.q_2;

public class WorkItem {
    public final q_2 spec;

    public WorkItem(q_2 spec) {
        this.spec = spec;
    }
}
