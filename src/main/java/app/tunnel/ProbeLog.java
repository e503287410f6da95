/*
 * Holds the fixed set of reason tags and a helper that adds key=value pairs to a log line that is
 * being built.
 */
package app.tunnel;

import androidx.annotation.NonNull;

import java.util.Set;

import l2.g_2;
import u1.v_2;

public abstract class ProbeLog {

    public static final Set<String> REASONS = v_2.n(new String[]{
        "probe_fail", "tunnel_silent", "core_exit", "net_change", "manual",
        "wl_on", "wl_off", "unknown"});

    // Appends " key=value" only when value is non-empty and contains no space.
    public static void appendField(@NonNull StringBuilder sb, @NonNull String key, @NonNull String value) {
        // An empty value leaves out the whole pair, key included, so the line never shows a bare
        // "key=".
        if (!value.isEmpty() && g_2.Y(value, ' ', 0, 2) < 0) {
            sb.append(' ');
            sb.append(key);
            sb.append('=');
            sb.append(value);
        }
    }
}
