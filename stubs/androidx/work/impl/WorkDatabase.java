/*
 * Stand-in for androidx.work's WorkDatabase (Room) over a real SQLiteDatabase: t = workSpecDao,
 * b = assertNotSuspendingTransaction (no coroutines here), m = query.
 */
package androidx.work.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import query.RoomQuery;
import support.WorkSpecQueries;

public class WorkDatabase {
    public final SQLiteDatabase db;

    public WorkDatabase(SQLiteDatabase db) {
        this.db = db;
    }

    public WorkSpecQueries t() {
        return new WorkSpecQueries(this);
    }

    public void b() {
    }

    public Cursor m(RoomQuery query) {
        return db.rawQuery(query.sql, null);
    }
}
