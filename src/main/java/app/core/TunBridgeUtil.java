/*
 * Static helpers for the native tun bridge: naming its negative error codes, reading traffic
 * counters, and stopping it with a log line. Every native call first checks isLoaded. Any
 * Throwable is caught and logged, and the method then returns null or nothing instead of passing
 * the error on.
 */
package app.core;

import java.util.Set;

import app.tunnel.JournalLog;
import app.tunnel.TunnelStats;
import ru.talrovo.app.core.TunNative;
import kotlin.collections.SetsKt;

public abstract class TunBridgeUtil {
    public static final Set LEVELS = SetsKt.setOf(new String[]{"debug", "info", "warn", "error"});

    public static final String bridgeErrorName(int code) {
        // Codes -1 to -5 each get their own name; zero, positive values and every other value fall
        // back to tun_bridge_fail.
        if (code == -5) {
            return "tun_bridge_start";
        }
        if (code == -4) {
            return "tun_bridge_config";
        }
        if (code == -3) {
            return "tun_bridge_thread";
        }
        if (code == -2) {
            return "tun_bridge_fd";
        }
        if (code == -1) {
            return "tun_bridge_busy";
        }
        return "tun_bridge_fail";
    }

    public static final TunnelStats readStats() {
        TunNative tunNative = TunNative.INSTANCE;
        if (tunNative.isLoaded()) {
            long[] counters;
            try {
                counters = tunNative.nativeStats();
            } catch (Throwable tr) {
                JournalLog.logThrowable("tun bridge: счётчики не читаются", tr);
                return null;
            }
            // Arrays shorter than four give null. Index 3 goes to the first TunnelStats argument
            // and index 1 to the second.
            if (counters.length >= 4) {
                return new TunnelStats(counters[3], counters[1]);
            }
        }
        return null;
    }

    public static final void logStop(String reason, TunnelStats stats) {
        TunNative tunNative = TunNative.INSTANCE;
        if (!tunNative.isLoaded()) {
            return;
        }
        int exitCode;
        try {
            exitCode = tunNative.nativeStop();
        } catch (Throwable th) {
            JournalLog.logThrowable("tun bridge: остановка сорвалась", th);
            return;
        }
        // Without stats the traffic suffix is empty, so only the reason and the exit code are
        // logged.
        String traffic = stats == null ? "" : ", rx=" + stats.rxBytes + " tx=" + stats.txBytes;
        JournalLog.log("tun bridge: остановлен (" + reason + "), код выхода " + exitCode + traffic, "info");
    }
}
