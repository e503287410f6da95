/*
 * Stand-in for androidx.work.OneTimeWorkRequest and its Builder: workSpec is the WorkSpec, tags
 * the tags (seeded with the worker class name, as androidx does), backoffCriteriaSet marks back-off
 * set; build() makes the request.
 */
package androidx.work;

import androidx.work.impl.model.WorkSpec;

import java.util.LinkedHashSet;
import java.util.Set;

public final class OneTimeWorkRequest extends WorkRequest {
    public OneTimeWorkRequest(WorkSpec workSpec, Set tags) {
        super(workSpec, tags);
    }

    public static final class Builder {
        public boolean backoffCriteriaSet;
        public final WorkSpec workSpec;
        public final Set tags = new LinkedHashSet();

        public Builder(Class workerClass) {
            workSpec = new WorkSpec(workerClass.getName());
            tags.add(workerClass.getName());
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(workSpec, new LinkedHashSet(tags));
        }
    }
}
