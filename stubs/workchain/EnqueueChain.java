/*
 * Stand-in for androidx.work.impl.WorkContinuationImpl under the name PlatformChannelHelpers'
 * quota check uses; l0.m_2 (the name UpdateManager uses) extends it.
 */
package workchain;

import java.util.List;

public class EnqueueChain {
    public final List workItems;

    public EnqueueChain(List workItems) {
        this.workItems = workItems;
    }
}
