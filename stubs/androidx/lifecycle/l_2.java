/*
 * Stand-in for the outlined message helpers these library internals call before they give up:
 * j(message) and c(value, prefix) log the message (prefix + value). The callers then return null,
 * or throw themselves, as their code says.
 */
package androidx.lifecycle;

import android.util.Log;

public final class l_2 {
    public static void j(String message) {
        Log.w("l_2", message);
    }

    public static void c(Object value, String prefix) {
        Log.w("l_2", prefix + value);
    }
}
