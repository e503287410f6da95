/*
 * One of two jobs runs, chosen by kind. Kind 0 is posted to the main thread by
 * NetworkMonitor.notifyChanged: it takes a fresh uplink snapshot, compares it with
 * NetworkMonitor.lastSummary and passes on only a changed one. Any other kind stops the tun
 * bridge, then the core, then resets DNS.
 */
package app.reachability;

import android.content.Context;

import app.core.TunBridgeUtil;
import app.core.XrayBridge;
import io.flutter.plugin.common.EventChannel;
import app.tunnel.JournalLog;

import libXray.LibXray;

public final class ResetTask implements Runnable {
    public final int kind;

    public ResetTask(int i) {
        this.kind = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        if (i == 0) {
            // Re-snapshot the uplinks and notify the listener only when they changed.
            Context context = NetworkMonitor.appContext;
            // appContext is null before net.watch and after net.unwatch, so a task that runs after
            // unwatching does nothing.
            if (context != null) {
                NetworkMonitor monitor = NetworkMonitor.INSTANCE;
                String snapshotUplinks = NetworkMonitor.snapshotUplinks(context);
                // A burst of callbacks for one change produces identical snapshot strings, so only
                // the first differing one reaches the listener. lastSummary is updated even when
                // no listener is set.
                if (!snapshotUplinks.equals(NetworkMonitor.lastSummary)) {
                    NetworkMonitor.lastSummary = snapshotUplinks;
                    EventChannel.EventSink logSink = NetworkMonitor.listener;
                    if (logSink != null) {
                        logSink.success(snapshotUplinks);
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        }
        // Tear down a core left running without an owner.
        try {
            TunBridgeUtil.logStop("orphan", null);
        } catch (Throwable th) {
            collections.IndexedDeque logger = JournalLog.recentLines;
            JournalLog.logThrowable("core: мост осиротевшего ядра не погас", th);
        }
        try {
            XrayBridge.stopCore();
        } catch (Throwable th2) {
            collections.IndexedDeque logger2 = JournalLog.recentLines;
            JournalLog.logThrowable("core: осиротевшее ядро не погасло", th2);
        }
        try {
            LibXray.resetDNS();
        } catch (Throwable th3) {
            collections.IndexedDeque logger3 = JournalLog.recentLines;
            JournalLog.logThrowable("core: resetDNS отказал", th3);
        }
    }
}
