/*
 * Handles a reconnect request. The task drops itself if a newer command has changed the
 * supervisor's generation. Otherwise it finds a config, resets the retry counters, stops any
 * running engine and starts a fresh connect cycle. The caller builds it with the generation value
 * current when the command was issued and runs it later through f().
 */
package app.tunnel;

import android.content.Context;

import app.core.CoreService;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ReconnectTask implements Function0 {
    public final ConnectionSupervisor service;
    public final String reason;
    public final int seq;

    public ReconnectTask(ConnectionSupervisor service, String reason, int seq) {
        this.service = service;
        this.reason = reason;
        this.seq = seq;
    }

    @Override
    public final Object invoke() {
        ConnectionSupervisor service = this.service;
        String reason = this.reason;
        int seq = this.seq;
        // A mismatch means another command arrived after this one was queued, so the task only
        // logs and returns without touching any state.
        if (seq != service.generation.get()) {
            StringBuilder message = new StringBuilder();
            message.append("reconnect: команда #");
            message.append(seq);
            message.append(" устарела (сейчас #");
            message.append(service.generation.get());
            message.append(") — пропускаем");
            JournalLog.log(message.toString(), "info");
            return Unit.INSTANCE;
        }
        TunnelConfig config = service.config;
        // With no config in memory, the saved JSON is read back from shared preferences. A read
        // failure or an empty string counts the same as nothing stored.
        if (config == null) {
            Context context = service.appContext();
            String stored;
            try {
                stored = context.getApplicationContext().getSharedPreferences("talrovo.tunnel", 0)
                        .getString("config", null);
            } catch (Throwable e) {
                JournalLog.logThrowable("store config read", e);
                stored = null;
            }
            if (stored != null && stored.length() != 0) {
                config = TunnelUtil.parseConfigOrNull(stored);
            } else {
                config = null;
            }
        }
        // Neither source gave a config, so the connection is failed with the no_config code
        // instead of starting a cycle.
        if (config == null) {
            service.failConnection("no_config", "Настройки подключения не найдены", false);
            return Unit.INSTANCE;
        }
        service.config = config;
        service.running = true;
        service.autoCycles = 0;
        service.reconnectStep = 0;
        service.stormStopped = false;
        service.attemptCount = 0;
        // Pending reconnect, health and connect callbacks are cancelled first, so an older timer
        // cannot fire into the new cycle.
        service.cancelCallbacks(ConnectionSupervisor.reconnectToken);
        service.cancelCallbacks(ConnectionSupervisor.healthToken);
        service.cancelCallbacks(ConnectionSupervisor.connectToken);
        JournalLog.log("reconnect requested: ".concat(reason), "info");
        TunnelRunTracker.startSeries(service.appContext(), "reconnect");
        CoreService engine = service.engine;
        if (engine != null) {
            ConnectionSupervisor.stopEngine(engine, reason);
        }
        // The reference is cleared even when no engine existed, so connectCycle always starts
        // without one.
        service.engine = null;
        service.connectCycle(reason);
        return Unit.INSTANCE;
    }
}
