/*
 * Keeps the VPN service's underlying network current: every availability, loss or capability
 * change re-runs the service's static onNetworkChanged with the stored manager.
 */
package app.tunnel;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import app.task.CallbackTask;
import ru.talrovo.app.vpn.TalrovoVpnService;

/** Колбэк смены сети: на каждое событие обновляет underlying-сеть VPN-сервиса; после потери
 *  сети повторяет это ещё раз через 1,5 с. */
public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final TalrovoVpnService service;
    public final ConnectivityManager manager;

    public NetworkChangeCallback(TalrovoVpnService service, ConnectivityManager manager) {
        super();
        this.service = service;
        this.manager = manager;
    }

    @Override
    public void onAvailable(Network network) {
        TalrovoVpnService.onNetworkChanged(service, manager);
    }

    @Override
    public void onLost(Network network) {
        TalrovoVpnService.onNetworkChanged(service, manager);
        // After a loss the update is repeated 1.5 s later on the main handler. Tagging the post
        // with service.callbackToken lets all pending posts with that token be removed together.
        service.mainHandler.postAtTime(new CallbackTask(3, service, manager), service.callbackToken, SystemClock.uptimeMillis() + 1500L);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        TalrovoVpnService.onNetworkChanged(service, manager);
    }
}
