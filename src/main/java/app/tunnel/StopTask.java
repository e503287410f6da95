/*
 * The supervisor's own retry and stop task, chosen by kind. Kinds 0 and 1 are the automatic
 * retries posted by scheduleReconnect and retryLater: they run the next connect cycle, which does
 * nothing once the supervisor is stopped, and keep the storm and back-off counters. Kind 2 is the
 * user or notification stop: it cancels every pending timer, tears down the engine and the
 * adapter, publishes DISCONNECTED, stores the stop and ends the foreground service.
 */
package app.tunnel;

import android.content.Context;

import ru.talrovo.app.vpn.TalrovoVpnService;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class StopTask implements Function0 {
    public final ConnectionSupervisor service;
    public final String reason;
    public final int kind;

    public StopTask(ConnectionSupervisor service, String reason, int kind) {
        this.service = service;
        this.reason = reason;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        ConnectionSupervisor service = this.service;
        String reason = this.reason;
        switch (this.kind) {
            case 0:
            case 1:
                service.connectCycle(reason);
                return Unit.INSTANCE;
            default: {
                // Отключение пользователем или из уведомления: снимаем всё и уходим из foreground.
                service.cancelCallbacks(ConnectionSupervisor.reconnectToken);
                service.cancelCallbacks(ConnectionSupervisor.healthToken);
                service.cancelCallbacks(ConnectionSupervisor.connectToken);
                service.cancelCallbacks(ConnectionSupervisor.networkToken);
                service.cancelCallbacks(ConnectionSupervisor.pendingToken);
                Context context = service.appContext();
                // The notification's stop does not go through VpnController, so desired is
                // cleared here as well.
                TunnelUtil.storeDesired(context, false);
                service.teardown(reason);
                // Mask 250 keeps only state and code: no step, message, node, retry or core name.
                ConnectionSupervisor.publishState(service, ConnState.DISCONNECTED, null, reason, null, null, 0L, 250);
                TunnelUtil.storeStop(context, reason, "Туннель отключён");
                TunnelRunTracker.endSeries(context, "stopped", reason);
                // A start that arrived after this stop has set running again; the service stays.
                if (!service.running) {
                    TalrovoVpnService vpnService = service.vpnService;
                    vpnService.mainHandler.post(new app.task.CallbackTask(2, reason, vpnService));
                }
                return Unit.INSTANCE;
            }
        }
    }
}
