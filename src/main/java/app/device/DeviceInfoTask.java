/*
 * Runs one of four jobs picked by kind, and every branch posts its result with the callback to a
 * handler rather than calling it directly. Kind 0 gathers device identity fields into a map,
 * caches it in DeviceIdentity.cachedIdentity and posts it through ResultDispatcher kind 0. Kind 1
 * runs the Reachability probe, and kind 2 waits briefly for the VpnController worker before
 * delivering a cached or fresh status report. Any other kind runs the AsyncProbe, and probe
 * failures in kinds 0, 1 and 3 are replaced by fallback values.
 */
package app.device;

import android.content.Context;
import android.media.MediaDrm;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import app.reachability.Reachability;
import async.AsyncProbe;
import app.task.CallbackTask;
import app.tunnel.StatusReport;
import app.tunnel.VpnController;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;

/** Background work chosen by {@code kind}; each variant hands its result to {@code result} on a main-thread handler. */
public final class DeviceInfoTask implements Runnable {
    public final int kind;
    public final Context context;
    public final MethodChannel.Result result;

    public DeviceInfoTask(Context context, MethodChannel.Result result, int kind) {
        this.kind = kind;
        this.context = context;
        this.result = result;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        if (kind == 0) {
            Context context = this.context;
            MethodChannel.Result result = this.result;
            String firstAbi = null;
            String rawAndroidId = null;
            try {
                // Any failure reading the id leaves it null, which ends up as the empty string.
                rawAndroidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
            } catch (Throwable unused) {
            }
            String androidId;
            if (rawAndroidId != null) {
                androidId = StringsKt.trim(rawAndroidId).toString();
            } else {
                androidId = null;
            }
            String abi = "";
            if (androidId == null) {
                androidId = "";
            }
            // This fixed id is treated as missing
            String cleanAndroidId = androidId.length() == 0 || androidId.equalsIgnoreCase("9774d56d682e549c") ? "" : androidId;
            Pair androidIdPair = new Pair("androidId", cleanAndroidId);
            MediaDrm drm = null;
            String widevineId;
            try {
                // A failure creating the DRM object or reading the property gives an empty
                // widevineId, just as an empty byte array does.
                drm = new MediaDrm(DeviceIdentity.widevineUuid);
                byte[] deviceUniqueId = drm.getPropertyByteArray("deviceUniqueId");
                if (deviceUniqueId.length == 0) {
                    widevineId = "";
                } else {
                    // Flag 2 is Base64.NO_WRAP, so the encoded id holds no line breaks.
                    widevineId = Base64.encodeToString(deviceUniqueId, 2);
                }
            } catch (Throwable unused) {
                widevineId = "";
            }
            // Release runs whenever construction succeeded, even if the property read failed;
            // release errors are ignored.
            if (drm != null) {
                try {
                    if (Build.VERSION.SDK_INT >= 28) {
                        drm.release();
                    } else {
                        drm.release();
                    }
                } catch (Throwable unused) {
                }
            }
            Pair widevineIdPair = new Pair("widevineId", widevineId);
            String release = Build.VERSION.RELEASE;
            // Null Build strings become "", so no map value is null.
            Pair releasePair = new Pair("release", release == null ? "" : release);
            Pair sdkIntPair = new Pair("sdkInt", Integer.valueOf(Build.VERSION.SDK_INT));
            String manufacturer = Build.MANUFACTURER;
            Pair manufacturerPair = new Pair("manufacturer", manufacturer == null ? "" : manufacturer);
            String model = Build.MODEL;
            Pair modelPair = new Pair("model", model == null ? "" : model);
            // abi takes the first supported ABI, or stays "" when the array is null or empty or
            // its first entry is null.
            String[] supportedAbis = Build.SUPPORTED_ABIS;
            if (supportedAbis != null) {
                if (supportedAbis.length != 0) {
                    firstAbi = supportedAbis[0];
                }
                if (firstAbi != null) {
                    abi = firstAbi;
                }
            }
            // The same map is stored in the volatile cache before it is posted, so the cache is
            // already set by the time the callback runs.
            Map identity = (Map) (DeviceIdentity.cachedIdentity = MapsKt.mapOf(androidIdPair, widevineIdPair, releasePair, sdkIntPair,
                    manufacturerPair, modelPair, new Pair("abi", abi), new Pair("brand", "examplebrand")));
            // ResultDispatcher kind 0 does not catch, so a throwing callback fails on the main
            // thread.
            DeviceIdentity.mainHandler.post(new ResultDispatcher(result, identity, 0));
            return;
        }
        if (kind == 1) {
            Context context = this.context;
            MethodChannel.Result result = this.result;
            Map probeResult;
            ExecutorService executor = Reachability.executor;
            try {
                // Any Throwable becomes the "probe_error" map, and dispatcher kind 1 also swallows
                // callback failures.
                probeResult = Reachability.probe(context);
            } catch (Throwable unused) {
                probeResult = Reachability.errorMap("probe_error");
            }
            Reachability.handler.post(new ResultDispatcher(result, probeResult, 1));
            return;
        }
        if (kind == 2) {
            Context context2 = this.context;
            MethodChannel.Result result2 = this.result;
            try {
                Thread thread = VpnController.capsThread;
                if (thread != null) {
                    // Waits at most 1200 ms for the worker; an interrupt ends the wait early and
                    // restores the interrupt flag, and the job goes on.
                    thread.join(1200L);
                }
            } catch (InterruptedException unused2) {
                Thread.currentThread().interrupt();
            }
            StatusReport report = VpnController.lastCaps;
            // A stored report is reused; only when none exists is probeCapabilities run, and its
            // result is stored for later runs.
            if (report == null) {
                VpnController vpnController = VpnController.INSTANCE;
                report = VpnController.probeCapabilities(context2);
            }
            VpnController.lastCaps = report;
            CallbackTask callbackTask = new CallbackTask(4, result2, report);
            VpnController.mainHandler.post(callbackTask);
            return;
        }
        // Kind 3 and every other unmatched kind run the AsyncProbe; a failure yields CollectionsKt.emptyList()
        // instead.
        Context context3 = this.context;
        MethodChannel.Result result3 = this.result;
        Object probeResult2;
        ExecutorService executor2 = AsyncProbe.executor;
        try {
            probeResult2 = AsyncProbe.probe(context3);
        } catch (Throwable unused3) {
            probeResult2 = CollectionsKt.emptyList();
        }
        // Dispatcher kind 3 falls to its default branch, which swallows callback failures.
        AsyncProbe.handler.post(new ResultDispatcher(result3, probeResult2, 3));
    }
}
