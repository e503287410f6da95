/*
 * One BroadcastReceiver class serves several registrations: kind picks the handler and decides
 * what target must be. With kind 0 the target is the VPN service, and each broadcast posts a
 * session task to its current session. Otherwise the target is a BatteryListener whose type
 * selects charging, battery-level or storage actions, each mapped to a true or false state.
 */
package app.tunnel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.logging.LoggerProvider;
import app.power.BatteryListener;
import app.power.ChargeTags;
import app.power.PowerTags;
import app.power.StorageTags;
import ru.talrovo.app.vpn.TalrovoVpnService;

/** Системный broadcast-приёмник: kind 0 передаёт событие VPN-сервису, иначе — слушателю
 *  зарядки, уровня батареи или места на диске (по его типу). */
public final class SystemEventReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object target;

    public SystemEventReceiver(int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    public void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0: {
                // The cast fails if a kind-0 receiver was given any other target, and a missing
                // session drops the event without notice.
                ConnectionSupervisor session = ((TalrovoVpnService) target).commandQueue;
                if (session != null) {
                    session.publish(new TunnelTask(session, 9));
                }
                return;
            }
            default: {
                BatteryListener listener = (BatteryListener) target;
                switch (listener.type) {
                    // Type 0 sets true on power connected or charging and false on disconnected or
                    // discharging. Other actions are logged but leave the state untouched, and a
                    // null action is neither logged nor applied.
                    case 0: {
                        String action = intent.getAction();
                        if (action == null) break;
                        LoggerProvider.get().debug(PowerTags.TAG, "Received " + action);
                        switch (action) {
                            case Intent.ACTION_POWER_CONNECTED, "android.os.action.CHARGING" ->
                                listener.setState(Boolean.TRUE);
                            case Intent.ACTION_POWER_DISCONNECTED, "android.os.action.DISCHARGING" ->
                                listener.setState(Boolean.FALSE);
                            default -> { }
                        }
                        break;
                    }
                    // Type 1 maps battery okay to true and battery low to false.
                    case 1: {
                        String action3 = intent.getAction();
                        if (action3 == null) break;
                        LoggerProvider.get().debug(ChargeTags.TAG, "Received " + action3);
                        switch (action3) {
                            case Intent.ACTION_BATTERY_OKAY -> listener.setState(Boolean.TRUE);
                            case Intent.ACTION_BATTERY_LOW -> listener.setState(Boolean.FALSE);
                            default -> { }
                        }
                        break;
                    }
                    // Every other type is handled as storage: storage ok gives true and storage
                    // low gives false.
                    default: {
                        String action2 = intent.getAction();
                        if (action2 == null) break;
                        LoggerProvider.get().debug(StorageTags.TAG, "Received " + action2);
                        switch (action2) {
                            case Intent.ACTION_DEVICE_STORAGE_OK -> listener.setState(Boolean.TRUE);
                            case Intent.ACTION_DEVICE_STORAGE_LOW -> listener.setState(Boolean.FALSE);
                            default -> { }
                        }
                        break;
                    }
                }
                return;
            }
        }
    }
}
