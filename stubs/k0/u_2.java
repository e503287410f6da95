/*
 * Stand-in for androidx.work.OneTimeWorkRequest.Builder (minified k0.u_2): c is the WorkSpec,
 * d the tags (seeded with the worker class name, as androidx does), a marks back-off set;
 * a() builds the request.
 */
package k0;

import java.util.LinkedHashSet;
import java.util.Set;

import t0.q_2;

public final class u_2 {
    public boolean a;
    public final q_2 c;
    public final Set d = new LinkedHashSet();

    public u_2(Class workerClass) {
        c = new q_2(workerClass.getName());
        d.add(workerClass.getName());
    }

    public v_2 a() {
        c.constraints = c.j;
        return new v_2(c, new LinkedHashSet(d));
    }
}
