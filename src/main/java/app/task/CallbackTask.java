/*
 * Small main-thread callbacks posted to a Handler, chosen by kind. Kind 2 ends the VPN service
 * after the supervisor stopped the session; kind 3 re-runs the underlying-network update after a
 * network loss; kind 4 answers a Dart call with a status report.
 */
package app.task;

import android.net.ConnectivityManager;

import app.tunnel.JournalLog;
import app.tunnel.StatusReport;
import ru.talrovo.app.vpn.TalrovoVpnService;
import io.flutter.plugin.common.MethodChannel;

public final class CallbackTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public CallbackTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2: {
                // Сессия окончена (код в first): снимаем foreground и останавливаем службу.
                JournalLog.log("service: сессия окончена (" + first + ") — останавливаем службу", "info");
                ((TalrovoVpnService) second).stopService();
                return;
            }
            case 3:
                TalrovoVpnService.onNetworkChanged((TalrovoVpnService) first, (ConnectivityManager) second);
                return;
            default:
                ((MethodChannel.Result) first).success(((StatusReport) second).toMap());
        }
    }
}
