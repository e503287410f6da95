/*
 * Stand-in for androidx.work's Logger.
 * Debug logger used by the device-condition trackers; writes to logcat.
 */
package app.logging;

import android.util.Log;

public final class LoggerProvider {
    public static final LoggerProvider INSTANCE = new LoggerProvider();

    public static LoggerProvider get() {
        return INSTANCE;
    }

    public final void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
