/*
 * Stand-in for androidx.sqlite's SupportSQLiteOpenHelper (type only here), with its Factory,
 * Configuration (database name and callback) and Callback (type only).
 */
package androidx.sqlite.db;

public interface SupportSQLiteOpenHelper {
    interface Factory {
        SupportSQLiteOpenHelper create(Configuration configuration);
    }

    final class Configuration {
        public final String name;
        public final Callback callback;

        public Configuration(String name, Callback callback) {
            this.name = name;
            this.callback = callback;
        }
    }

    class Callback {
    }
}
