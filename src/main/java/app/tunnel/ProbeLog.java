/*
 * Holds the fixed set of reason tags and a helper that adds key=value pairs to a log line that is
 * being built.
 */
package app.tunnel;

import androidx.annotation.NonNull;

import java.util.Set;

import kotlin.text.StringsKt;
import kotlin.collections.SetsKt;

public abstract class ProbeLog {

    public static final Set<String> REASONS = SetsKt.setOf(new String[]{
        "probe_fail", "tunnel_silent", "core_exit", "net_change", "manual",
        "wl_on", "wl_off", "unknown"});

    // Appends " key=value" only when value is non-empty and contains no space.
    public static void appendField(@NonNull StringBuilder sb, @NonNull String key, @NonNull String value) {
        // An empty value leaves out the whole pair, key included, so the line never shows a bare
        // "key=".
        if (!value.isEmpty() && StringsKt.indexOf(value, ' ', 0, false) < 0) {
            sb.append(' ');
            sb.append(key);
            sb.append('=');
            sb.append(value);
        }
    }
}
