/*
 * Stand-in for androidx.work.WorkRequest (minified k0.v_2): id, spec (work.WorkItem) and tags.
 */
package k0;

import java.util.Set;
import java.util.UUID;

import t0.q_2;
import work.WorkItem;

public final class v_2 extends WorkItem {
    public final UUID id;
    public final Set tags;

    public v_2(UUID id, q_2 spec, Set tags) {
        super(spec);
        this.id = id;
        this.tags = tags;
    }
}
