/*
 * Runs one of several ConnectionSupervisor actions, chosen by kind when f() is called. Most kinds
 * forward to a supervisor method and return Unit.INSTANCE. Kind 0 instead returns a wake lock, or null.
 * The default kind shuts the tunnel down after VPN permission is revoked and schedules kind 1 to
 * log a cause.
 */
package app.tunnel;

import android.os.PowerManager;
import android.os.SystemClock;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class TunnelTask implements Function0 {

    public final int kind;
    public final ConnectionSupervisor service;

    public TunnelTask(ConnectionSupervisor service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                PowerManager.WakeLock wl;
                try {
                    // "power" is the PowerManager service. A partial lock keeps the CPU running
                    // with the screen off. The lock is created here but not acquired.
                    Object pm = service.appContext().getSystemService("power");
                    wl = ((PowerManager) pm).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.example.app:probe");
                    // Without reference counting, a single release frees the lock however many
                    // times it was acquired.
                    wl.setReferenceCounted(false);
                } catch (Throwable t) {
                    JournalLog.logThrowable("wakelock: не получили", t);
                    // On failure the caller receives null instead of a lock and must handle it.
                    wl = null;
                }
                return wl;
            }
            case 1: {
                // Posted 300 ms after revocation by the default branch, so the check runs after
                // the tunnel has been torn down.
                JournalLog.log("revoke cause: чужой VPN активен=" + TunnelUtil.hasForeignVpnNetwork(service.appContext()), "info");
                return Unit.INSTANCE;
            }
            case 2: {
                service.verifyHealthThroughTunnel();
                return Unit.INSTANCE;
            }
            case 3: {
                service.verifyNetwork();
                return Unit.INSTANCE;
            }
            case 4: {
                service.connectCycle("network_back");
                return Unit.INSTANCE;
            }
            case 5: {
                service.checkStall();
                return Unit.INSTANCE;
            }
            case 6: {
                service.verifyNetwork();
                return Unit.INSTANCE;
            }
            case 7: {
                service.connectCycle("uplink_recheck");
                return Unit.INSTANCE;
            }
            case 8: {
                service.checkStall();
                return Unit.INSTANCE;
            }
            case 9: {
                // Туннель подключён, но прогресса нет 30 с — внеочередная проверка здоровья.
                if (service.running && service.state == ConnState.CONNECTED && service.engine != null
                        && SystemClock.elapsedRealtime() - service.lastHealthyAtMs >= 30000L) {
                    // Drops the health callback already posted under healthToken before running
                    // the check immediately.
                    service.cancelCallbacks(ConnectionSupervisor.healthToken);
                    service.verifyHealthThroughTunnel();
                }
                return Unit.INSTANCE;
            }
            default: {
                // Разрешение VPN отозвано: гасим туннель, через 300 мс пишем в журнал причину.
                service.running = false;
                // Both the desired-on state and the stored consent are switched off.
                TunnelUtil.storeDesired(service.appContext(), false);
                TunnelUtil.storeConsent(service.appContext(), false);
                service.cancelCallbacks(ConnectionSupervisor.reconnectToken);
                service.cancelCallbacks(ConnectionSupervisor.healthToken);
                service.cancelCallbacks(ConnectionSupervisor.connectToken);
                service.failConnection("vpn_revoked",
                    "VPN отключён: его забрало другое приложение или его выключили в настройках", true);
                // Cancelling before posting leaves at most one delayed cause log pending under
                // pendingToken.
                Object token = ConnectionSupervisor.pendingToken;
                service.cancelCallbacks(token);
                service.postDelayed(token, 300L, new TunnelTask(service, 1));
                return Unit.INSTANCE;
            }
        }
    }
}
