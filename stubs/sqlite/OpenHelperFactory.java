/*
 * Stand-in for androidx.sqlite's SupportSQLiteOpenHelper.Factory.
 */
package sqlite;

public interface OpenHelperFactory {
    OpenHelper create(Configuration configuration);
}
