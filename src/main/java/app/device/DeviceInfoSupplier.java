/*
 * Returns one value per call of f, chosen by the kind fixed at construction. Kinds 0 to 5 return a
 * Build property, 6 the shared tunnel status and 7 the elapsed-realtime clock. Kinds 8 and 9
 * change shared state and then return Unit.INSTANCE. DeviceIdentity.buildProviders creates kinds 0 to 5
 * as device probes.
 */
package app.device;

import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import app.tunnel.ConnState;
import app.tunnel.JournalLog;
import app.tunnel.ServiceJournal;
import app.tunnel.TunnelStateHolder;
import app.tunnel.TunnelStatus;
import app.tunnel.VpnController;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/** Supplier whose result is chosen by {@code kind}: build properties, tunnel state, a clock reading or a service check. */
public final class DeviceInfoSupplier implements Function0 {
    public final int kind;

    public DeviceInfoSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        if (kind == 0) {
            return Build.SUPPORTED_ABIS;
        }
        if (kind == 1) {
            return Build.BRAND;
        }
        if (kind == 2) {
            return Build.DEVICE;
        }
        if (kind == 3) {
            return Build.PRODUCT;
        }
        if (kind == 4) {
            return Build.DISPLAY;
        }
        if (kind == 5) {
            return Build.VERSION.INCREMENTAL;
        }
        if (kind == 6) {
            return TunnelStateHolder.state;
        }
        if (kind == 7) {
            return Long.valueOf(SystemClock.elapsedRealtime());
        }
        if (kind == 8) {
            // Copies the current sequence counter into lastCheckedMs; nothing else changes.
            ServiceJournal.lastCheckedMs = ServiceJournal.sequence.get();
            return Unit.INSTANCE;
        }
        // Every kind outside 0 to 9 also reads the clock, exactly as kind 7 does.
        if (kind != 9) {
            return Long.valueOf(SystemClock.elapsedRealtime());
        }
        // Report an error if the start request to the service is still queued
        VpnController vpnController = VpnController.INSTANCE;
        Handler handler = TunnelStateHolder.mainHandler;
        TunnelStatus tunnelStatus = TunnelStateHolder.state;
        // Both conditions must hold; any other stage or code leaves the state unchanged, and the
        // call still returns Unit.INSTANCE.
        if (tunnelStatus.stage == ConnState.CONNECTING && Intrinsics.areEqual(tunnelStatus.code, "queued")) {
            collections.IndexedDeque journal = JournalLog.recentLines;
            JournalLog.log("service: команда до службы не дошла и со второго раза", "error");
            TunnelStateHolder.setState(new TunnelStatus(ConnState.ERROR, "service_no_start", "Служба подключения не отвечает", 16370), null);
        }
        return Unit.INSTANCE;
    }

}
