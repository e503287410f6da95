/*
 * Lists the installed apps that have a launcher entry, for the per-app VPN lists (allowedApps,
 * disallowedApps). The work runs off the main thread; results are posted through handler.
 */
package async;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.reachability.DaemonThreadFactory;

/** Список запускаемых приложений устройства. */
public final class AsyncProbe {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new DaemonThreadFactory(4));
    public static final Handler handler = new Handler(Looper.getMainLooper());

    /** [{package, label, system}] без самого приложения, по имени пакета. */
    public static Object probe(Context context) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> installed = pm.getInstalledApplications(0);
        List<Map<String, Object>> apps = new ArrayList<>();
        for (ApplicationInfo info : installed) {
            if (info.packageName.equals(context.getPackageName())
                    || (pm.getLaunchIntentForPackage(info.packageName) == null
                    && pm.getLeanbackLaunchIntentForPackage(info.packageName) == null)) {
                continue;
            }
            Map<String, Object> app = new LinkedHashMap<>();
            app.put("package", info.packageName);
            app.put("label", String.valueOf(pm.getApplicationLabel(info)));
            app.put("system", (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
            apps.add(app);
        }
        apps.sort((a, b) -> ((String) a.get("package")).compareTo((String) b.get("package")));
        return apps;
    }
}
