/*
 * Answers one context-based question per kind, returning a Boolean, a Long, a stored value, a Done
 * marker or a StartupState. Most branches read system services or shared preferences and fall back
 * to a default when a read throws. Kind 5 instead has side effects on the VPN start path: while
 * the tunnel sits in the queued connecting state, it re-sends a start command and schedules a
 * follow-up DeferredTask on the main handler.
 */
package app.device;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import app.tunnel.ConnState;
import app.tunnel.JournalLog;
import app.tunnel.DeferredTask;
import app.tunnel.TunnelConfig;
import app.tunnel.TunnelStateHolder;
import app.tunnel.TunnelStatus;
import app.tunnel.TunnelUtil;
import app.tunnel.VpnController;

import ru.talrovo.app.vpn.TalrovoVpnService;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class SystemProbe implements Function0 {
    public final int kind; // 0 = leanback launch seen, 1 = low RAM device, 2 = total memory in bytes, 3 = TV UI mode, 4 = stored state value, 5 = retries a queued VPN start, other = autostart state
    public final Context context;

    public SystemProbe(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                Context ctx = this.context;
                boolean seen = true;
                // The in-memory flag wins. Only when it is false is the stored flag consulted, and
                // a failed read counts as not seen.
                if (!DeviceIdentity.leanbackLaunched) {
                    boolean stored = false;
                    try {
                        stored = ctx.getApplicationContext().getSharedPreferences("talrovo.form", 0)
                                .getBoolean("leanbackLaunchSeen", false);
                    } catch (Throwable ignored) {}
                    if (!stored) {
                        seen = false;
                    }
                }
                return Boolean.valueOf(seen);
            case 1:
                Object amService = this.context.getSystemService("activity");
                boolean isLowRam = ((ActivityManager) amService).isLowRamDevice();
                return Boolean.valueOf(isLowRam);
            case 2:
                Object amService2 = this.context.getSystemService("activity");
                ActivityManager am = (ActivityManager) amService2;
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                // totalMem is in bytes; DeviceInfoCollector turns it into megabytes.
                return Long.valueOf(mi.totalMem);
            case 3:
                Object uiService = this.context.getSystemService("uimode");
                // Only a mode type equal to 4 is reported as true.
                boolean isTv = ((UiModeManager) uiService).getCurrentModeType() == 4;
                return Boolean.valueOf(isTv);
            case 4:
                Context contextConsent = this.context;
                return common.ContextHelpers.readState(contextConsent).value;
            case 5:
                Context selfTestContext = this.context;
                TunnelStatus currentState = TunnelStateHolder.state;
                // The retry fires only when the stage is CONNECTING and the code is exactly
                // "queued". Any other state does nothing, and the branch still returns Done.
                if (currentState.stage == ConnState.CONNECTING
                        && Intrinsics.areEqual(currentState.code, "queued")) {
                    JournalLog.log("service: команды не видно 15 с — повторяем", "warn");
                    Intent intent = new Intent(selfTestContext, TalrovoVpnService.class);
                    intent.setAction("ru.talrovo.app.vpn.START");
                    intent.putExtra("byUser", false);
                    // A failed startService is logged and swallowed, so the follow-up below is
                    // scheduled either way.
                    try {
                        common.ContextHelpers.startService(selfTestContext, intent);
                    } catch (Throwable th) {
                        JournalLog.logThrowable("service: повтор команды старта не прошёл", th);
                    }
                    DeviceInfoSupplier lastCommandProbe = new DeviceInfoSupplier(9);
                    // Posted 15000 ms ahead on the uptime clock and tagged with timeoutToken, so
                    // removing callbacks by that token cancels it along with anything else posted
                    // under it.
                    VpnController.mainHandler.postAtTime(
                            new DeferredTask(lastCommandProbe, 1),
                            VpnController.timeoutToken,
                            SystemClock.uptimeMillis() + 15000L);
                }
                return Unit.INSTANCE;
            default:
                Context contextBoot = this.context;
                boolean isAutostart = true;
                try {
                    // bootStart defaults to true both when the key is absent and when reading the
                    // preferences throws.
                    isAutostart = contextBoot.getSharedPreferences("talrovo.autostart", 0).getBoolean("bootStart", true);
                } catch (Throwable th) {}
                boolean desired = TunnelUtil.readDesired(contextBoot);
                TunnelConfig cfg = TunnelUtil.readConfig(contextBoot);
                // Core counts as present only with a non-null config for which allNodesHaveCore is
                // true.
                boolean corePresent = cfg != null && cfg.allNodesHaveCore();
                Boolean alwaysOnSelf = TunnelUtil.readAlwaysOnSelf(contextBoot);
                // Consent is tri-state: null when the key is absent or the read fails, otherwise
                // the stored boolean.
                Boolean consentValue = null;
                try {
                    SharedPreferences sp = contextBoot.getApplicationContext().getSharedPreferences("talrovo.tunnel", 0);
                    if (sp.contains("consentGranted")) {
                        boolean granted = sp.getBoolean("consentGranted", false);
                        consentValue = granted;
                    }
                } catch (Throwable t) {
                    JournalLog.logThrowable("store consent read", t);
                }
                return new startup.StartupState(isAutostart, desired, corePresent, alwaysOnSelf, consentValue);
        }
    }
}
