/*
 * Stand-in for Room's RoomSQLiteQuery: obtain = acquire (no pool, so release frees nothing).
 */
package query;

public final class RoomQuery {
    public final int argCount;
    public final String sql;

    private RoomQuery(int argCount, String sql) {
        this.argCount = argCount;
        this.sql = sql;
    }

    public static RoomQuery obtain(int argCount, String sql) {
        return new RoomQuery(argCount, sql);
    }

    public void release() {
    }
}
