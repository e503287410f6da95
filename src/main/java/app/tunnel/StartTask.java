/*
 * Applies a start command after the same generation check the other commands use. It records or
 * updates a pending node switch and strips the switch id from the config. It then persists the
 * config, clears the stored stop markers, resets the node and attempt counters and begins a
 * connect cycle labelled user or restore. Starts made by the user also wipe the retry state and
 * the diagnostic fields held in TunnelUtil.
 */
package app.tunnel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class StartTask implements Function0 {
    public final ConnectionSupervisor service;
    public final TunnelConfig config;
    public final boolean userInitiated;
    public final int seq;

    public StartTask(ConnectionSupervisor service, TunnelConfig config, boolean userInitiated, int seq) {
        this.service = service;
        this.config = config;
        this.userInitiated = userInitiated;
        this.seq = seq;
    }

    @Override
    public final Object invoke() {
        ConnectionSupervisor service = this.service;
        TunnelConfig config = this.config;
        boolean userInitiated = this.userInitiated;
        int seq = this.seq;
        if (seq != service.generation.get()) {
            StringBuilder message = new StringBuilder();
            message.append("start: команда #");
            message.append(seq);
            message.append(" устарела (сейчас #");
            message.append(service.generation.get());
            message.append(") — пропускаем");
            JournalLog.log(message.toString(), "info");
            return Unit.INSTANCE;
        }
        // An existing pending switch keeps its origin node, cause and start time, and only its
        // reason is replaced, and only when the config carries a switch id. Without one, a new
        // pending switch is recorded only while a node is CONNECTED, with an empty cause and the
        // current elapsedRealtime.
        PendingSwitch pendingSwitch = service.pendingSwitch;
        if (pendingSwitch != null) {
            if (config.switchId.length() > 0) {
                String switchId = config.switchId;
                // Ids not listed in ProbeLog.REASONS are stored as "unknown" rather than as
                // given.
                service.pendingSwitch = new PendingSwitch(pendingSwitch.from, !ProbeLog.REASONS.contains(switchId) ? "unknown" : switchId, pendingSwitch.cause, pendingSwitch.sinceMs);
            }
        } else {
            TunnelNode tunnelNode = service.currentNode;
            if (tunnelNode != null && service.state == ConnState.CONNECTED) {
                service.pendingSwitch = new PendingSwitch(tunnelNode, !ProbeLog.REASONS.contains(config.switchId) ? "unknown" : config.switchId, "", SystemClock.elapsedRealtime());
            }
        }
        // The switch id is used once: the copy kept on the supervisor and saved to preferences has
        // it empty, so the config that ReconnectTask reloads later carries no switch.
        if (config.switchId.length() != 0) {
            config = TunnelConfig.copyWithoutSwitch(config);
        }
        service.config = config;
        service.running = true;
        TunnelUtil.storeDesired(service.appContext(), true);
        Context context = service.appContext();
        try {
            SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("talrovo.tunnel", 0).edit();
            String json = config.toJson().toString();
            editor.putString("config", json).commit();
        } catch (Throwable e) {
            JournalLog.logThrowable("store config write", e);
        }
        Context runningContext = service.appContext();
        try {
            // An empty stop code and message, stopClean set to false and the current launch
            // sequence mark the tunnel as running. Failures in this write and in the config write
            // are only logged, and the start goes on.
            SharedPreferences.Editor runningEditor = runningContext.getApplicationContext().getSharedPreferences("talrovo.tunnel", 0).edit().putString("stopCode", "").putString("stopMessage", "").putBoolean("stopClean", false);
            runningEditor.putInt("stopLaunchSeq", ServiceJournal.launchSeq).commit();
        } catch (Throwable e) {
            JournalLog.logThrowable("store running write", e);
        }
        String source = "restore";
        if (userInitiated) {
            service.autoCycles = 0;
            service.reconnectStep = 0;
            service.pendingCount = 0;
            service.stormStopped = false;
            TunnelUtil.coreAlive = null;
            TunnelUtil.tunnelOk = null;
            TunnelUtil.probeCode = "";
            TunnelUtil.probeVerdict = "";
            TunnelUtil.coreCode = "";
            TunnelUtil.coreHttpStatus = 0;
            TunnelUtil.nodeTag = "";
            TunnelUtil.nodeNet = "";
            TunnelUtil.triedNodes = 0;
            TunnelUtil.totalNodes = 0;
            TunnelUtil.cycles = 0;
            TunnelUtil.reachTlsVerdict = null;
            TunnelUtil.reachTlsVerdictAt = 0L;
        }
        service.cancelCallbacks(ConnectionSupervisor.reconnectToken);
        service.cancelCallbacks(ConnectionSupervisor.healthToken);
        service.cancelCallbacks(ConnectionSupervisor.connectToken);
        service.nodeIndex = 0;
        service.connectAttempts = 0;
        service.attemptCount = 0;
        StartState startState = service.counters;
        // ready and errors are cleared together while holding startState's monitor.
        synchronized (startState) {
            startState.ready = false;
            startState.errors = 0;
        }
        // This logs the field this.config, which still holds any switch id, not the stripped local
        // copy.
        JournalLog.log("start: byUser=" + userInitiated + " " + this.config, "info");
        if (userInitiated) {
            source = "user";
        }
        TunnelRunTracker.startSeries(service.appContext(), source);
        // The cycle label and the series source both follow userInitiated, so a false flag gives
        // "restore" for both.
        service.connectCycle(userInitiated ? "user" : "restore");
        return Unit.INSTANCE;
    }
}
