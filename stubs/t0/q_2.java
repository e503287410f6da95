/*
 * Stand-in for androidx.work.impl.model.WorkSpec (minified t0.q_2): e input, j constraints
 * (also read as constraints, set when the request is built), l back-off policy (1 EXPONENTIAL,
 * 2 LINEAR), m back-off delay in ms.
 */
package t0;

import k0.d_2;
import k0.f_2;

public final class q_2 {
    public final String workerClassName;
    public f_2 e = f_2.EMPTY;
    public d_2 j = d_2.NONE;
    public d_2 constraints = d_2.NONE;
    public int l = 1;
    public long m = 30000L;

    public q_2(String workerClassName) {
        this.workerClassName = workerClassName;
    }
}
