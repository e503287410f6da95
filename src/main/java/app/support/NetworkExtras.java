/*
 * Extra network facts that NetworkMonitor appends to its one-line description and merges over the
 * net.state map. This build adds none: the text is empty (so "netok=…" ends the line) and the
 * map is empty (so the base keys stand).
 */
package app.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.util.LinkedHashMap;
import java.util.Map;

public final class NetworkExtras {
    private NetworkExtras() {
    }

    /** Дополнение к строке describeNetwork; пустое или с ведущим пробелом. */
    public static String describeExtras(Context context, ConnectivityManager cm, NetworkCapabilities caps) {
        return "";
    }

    /** Дополнительные ключи net.state. */
    public static Map extraState(Context context, ConnectivityManager cm, NetworkCapabilities caps) {
        return new LinkedHashMap();
    }
}
