/*
 * Stand-in for androidx.work.impl.model.WorkSpec: input, constraints, back-off policy
 * (1 EXPONENTIAL, 2 LINEAR) and back-off delay in ms.
 */
package androidx.work.impl.model;

import androidx.work.Constraints;
import androidx.work.Data;

public final class WorkSpec {
    public final String workerClassName;
    public Data input = Data.EMPTY;
    public Constraints constraints = Constraints.NONE;
    public int backoffPolicy = 1;
    public long backoffDelayDuration = 30000L;

    public WorkSpec(String workerClassName) {
        this.workerClassName = workerClassName;
    }
}
