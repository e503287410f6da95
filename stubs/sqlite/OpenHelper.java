/*
 * Stand-in for androidx.sqlite's SupportSQLiteOpenHelper (type only here).
 */
package sqlite;

public interface OpenHelper {
}
