/*
 * ContextCompat-like static helpers that the service, the boot receiver and the probes share:
 * starting the service in the foreground-allowed way, the not-exported receiver permission,
 * the stored VPN consent, and the TV verdict over DeviceInfoCollector.TV_KEYS.
 */
package common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Map;

import app.device.DeviceIdentity;
import app.device.DeviceInfoCollector;
import app.device.TvAnswer;

public final class ContextHelpers {
    private ContextHelpers() {
    }

    /** Старт службы: с API 26 — как foreground-служба. */
    public static ComponentName startService(Context context, Intent intent) {
        return Build.VERSION.SDK_INT >= 26 ? context.startForegroundService(intent) : context.startService(intent);
    }

    /** Разрешение для неэкспортируемых динамических ресиверов (как в androidx). */
    public static String receiverPermission(Context context) {
        return context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }

    /** Сохранённое согласие на VPN: null, если его ещё не записывали. */
    public static State readState(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("talrovo.tunnel", 0);
        return new State(prefs.contains("consentGranted") ? prefs.getBoolean("consentGranted", false) : null);
    }

    /** Первый из TV_KEYS, давший true; иначе «none». */
    public static TvAnswer detectTv(Context context) {
        Map info = DeviceInfoCollector.collectInfo(DeviceIdentity.buildProviders(context));
        for (Object key : DeviceInfoCollector.TV_KEYS) {
            if (Boolean.TRUE.equals(info.get(key))) {
                return new TvAnswer((String) key, true);
            }
        }
        return new TvAnswer("none", false);
    }

    public static final class State {
        public final Boolean value;

        public State(Boolean value) {
            this.value = value;
        }
    }
}
