/*
 * Stand-in for androidx.work.WorkRequest: its WorkSpec and tags.
 */
package androidx.work;

import androidx.work.impl.model.WorkSpec;

import java.util.Set;

public class WorkRequest {
    public final WorkSpec workSpec;
    public final Set tags;

    public WorkRequest(WorkSpec workSpec, Set tags) {
        this.workSpec = workSpec;
        this.tags = tags;
    }
}
