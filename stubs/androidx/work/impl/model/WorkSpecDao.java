/*
 * Stand-in for androidx.work's WorkSpecDao: the database it queries.
 */
package androidx.work.impl.model;

import androidx.work.impl.WorkDatabase;

public final class WorkSpecDao {
    public final WorkDatabase database;

    public WorkSpecDao(WorkDatabase database) {
        this.database = database;
    }
}
