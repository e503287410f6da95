/*
 * Holds shared identity state: a main-looper handler and a volatile cache used by DeviceInfoTask,
 * a factory wiring sixteen device probes, a dispatcher for identity requests and a leanback-launch
 * flag.
 */
package app.device;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class DeviceIdentity {
    /**
     * DRM scheme UUID that DeviceInfoTask kind 0 passes to MediaDrm.
     */
    public static final UUID widevineUuid = new UUID(-1301668207276963122L, -6645017420763422227L);
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until DeviceInfoTask kind 0 finishes; volatile so that readers on other threads see the
     * map it writes.
     */
    public static volatile Object cachedIdentity = null;
    /**
     * Set only by markLeanbackLaunch and never cleared here.
     */
    public static volatile boolean leanbackLaunched = false;

    public static DeviceProbes buildProviders(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Arguments are positional, so each provider's kind must stay matched to the slot it
        // fills; the kinds run out of numeric order, for example SystemProbe kind 3 sits
        // in fourth place.
        return new DeviceProbes(new FeatureProbe(packageManager, 0), new FeatureProbe(packageManager, 4), new FeatureProbe(packageManager, 5), new SystemProbe(context, 3), new FeatureProbe(packageManager, 1), new FeatureProbe(packageManager, 2), new SystemProbe(context, 0), new SystemProbe(context, 1), new SystemProbe(context, 2), new DeviceInfoSupplier(0), new DeviceInfoSupplier(1), new DeviceInfoSupplier(2), new DeviceInfoSupplier(3), new DeviceInfoSupplier(4), new DeviceInfoSupplier(5), new FeatureProbe(packageManager, 3));
    }

    /** Answers the synchronous identity requests; any other method, identity.read included, yields null. */
    public static Map handleIdentityRequest(Context context, String method) {
        // method must be non-null, since equals is called on it first.
        if (!method.equals("identity.read")) {
            if (method.equals("identity.brand")) {
                return Collections.singletonMap("brand", "examplebrand");
            }
            if (method.equals("identity.form")) {
                List fieldNames = DeviceInfoCollector.fieldNames;
                // A fresh set of providers is built on every identity.form call.
                return DeviceInfoCollector.collectInfo(buildProviders(context));
            }
        }
        return null;
    }

    public static void markLeanbackLaunch(Context context, Intent intent) {
        if (intent != null && intent.hasCategory("android.intent.category.LEANBACK_LAUNCHER")) {
            leanbackLaunched = true;
            try {
                // Mode 0 is MODE_PRIVATE; the stored flag is written only the first time, and a
                // storage failure is ignored while the in-memory flag stays set.
                SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("talrovo.form", 0);
                if (!sharedPreferences.getBoolean("leanbackLaunchSeen", false)) {
                    sharedPreferences.edit().putBoolean("leanbackLaunchSeen", true).apply();
                }
            } catch (Throwable unused) {
            }
        }
    }
}
