/*
 * Stand-in for androidx.sqlite's SupportSQLiteOpenHelper.Callback (type only here).
 */
package database;

public class OpenCallback {
}
