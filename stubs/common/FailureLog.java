/*
 * Stand-in for the outlined message helpers these library internals call before they give up:
 * warn(message) and warn(value, prefix) log the message (prefix + value). The callers then return
 * null, or throw themselves, as their code says.
 */
package common;

import android.util.Log;

public final class FailureLog {
    public static void warn(String message) {
        Log.w("FailureLog", message);
    }

    public static void warn(Object value, String prefix) {
        Log.w("FailureLog", prefix + value);
    }
}
