/*
 * Reacts to a network availability change, but only while the supervisor is running. When
 * connected, it schedules a delayed task whose delay grows with repeated changes. When still
 * connecting with a network available, it schedules a quick reconnect instead.
 */
package app.tunnel;

import android.os.SystemClock;

import app.reachability.NetworkMonitor;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class NetworkChangeTask implements Function0 {
    public final ConnectionSupervisor service;
    public final boolean available;
    public final String reason;

    public NetworkChangeTask(ConnectionSupervisor service, boolean available, String reason) {
        this.service = service;
        this.available = available;
        this.reason = reason;
    }

    @Override
    public final Object invoke() {
        ConnectionSupervisor service = this.service;
        boolean available = this.available;
        String reason = this.reason;
        if (service.running) {
            StringBuilder message = new StringBuilder();
            message.append("net_change available=");
            message.append(available ? 1 : 0);
            message.append(" stage=");
            message.append(service.state.label());
            message.append(' ');
            message.append(reason.length() == 0 ? "" : reason.concat(" "));
            message.append(NetworkMonitor.describeNetwork(service.appContext()));
            JournalLog.log(message.toString(), "info");
            ConnState state = service.state;
            if (state == ConnState.CONNECTED) {
                // After at least 60 s of connection the backoff counter restarts, so a change
                // after a stable period gets the first delay again.
                if (service.connectedAtMs > 0 && SystemClock.elapsedRealtime() - service.connectedAtMs >= 60000) {
                    service.pendingCount = 0;
                }
                int pendingCount = service.pendingCount;
                int[] delays = ConnectionSupervisor.STALL_DELAYS_SEC;
                // The index is clamped to the last entry. With a three-entry table, pendingCount 5
                // uses index 2, and that entry's seconds times 1000 give the delay.
                int index = pendingCount < delays.length ? pendingCount : delays.length - 1;
                service.pendingCount = pendingCount + 1;
                long millis = ((long) delays[index]) * 1000;
                Object networkToken = ConnectionSupervisor.networkToken;
                // Cancelling under the same token leaves only one pending task, and the
                // net-failure counters are zeroed before it is posted.
                service.cancelCallbacks(networkToken);
                service.netFailCount = 0;
                service.netFailStartMs = 0;
                service.postDelayed(networkToken, millis, new TunnelTask(service, 3));
            } else if (available && state == ConnState.CONNECTING && !service.stormStopped) {
                Object reconnectToken = ConnectionSupervisor.reconnectToken;
                service.cancelCallbacks(reconnectToken);
                service.postDelayed(reconnectToken, 300, new TunnelTask(service, 4));
            }
        }
        return Unit.INSTANCE;
    }
}
