/*
 * Stand-in for androidx.sqlite's SupportSQLiteOpenHelper.Configuration: database name and callback.
 */
package sqlite;

import database.OpenCallback;

public final class Configuration {
    public final String name;
    public final OpenCallback callback;

    public Configuration(String name, OpenCallback callback) {
        this.name = name;
        this.callback = callback;
    }
}
