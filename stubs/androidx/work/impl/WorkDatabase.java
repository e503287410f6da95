/*
 * Stand-in for androidx.work's WorkDatabase (Room) over a real SQLiteDatabase:
 * assertNotSuspendingTransaction does nothing (no coroutines here).
 */
package androidx.work.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.RoomSQLiteQuery;
import androidx.work.impl.model.WorkSpecDao;

public class WorkDatabase {
    public final SQLiteDatabase db;

    public WorkDatabase(SQLiteDatabase db) {
        this.db = db;
    }

    public WorkSpecDao workSpecDao() {
        return new WorkSpecDao(this);
    }

    public void assertNotSuspendingTransaction() {
    }

    public Cursor query(RoomSQLiteQuery query) {
        return db.rawQuery(query.sql, null);
    }
}
