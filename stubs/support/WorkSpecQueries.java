/*
 * Stand-in for androidx.work's WorkSpecDao: the database it queries.
 */
package support;

import androidx.work.impl.WorkDatabase;

public final class WorkSpecQueries {
    public final WorkDatabase database;

    public WorkSpecQueries(WorkDatabase database) {
        this.database = database;
    }
}
