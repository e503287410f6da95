/*
 * Stand-in for androidx.work.WorkRequest (minified k0.v_2): spec (work.WorkItem) and tags.
 */
package k0;

import java.util.Set;

import t0.q_2;
import work.WorkItem;

public final class v_2 extends WorkItem {
    public final Set tags;

    public v_2(q_2 spec, Set tags) {
        super(spec);
        this.tags = tags;
    }
}
