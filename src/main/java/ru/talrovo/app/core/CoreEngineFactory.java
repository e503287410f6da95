/*
 * Marks that the proxy engine is built into the app: TunnelUtil.loadEngineFactory creates it by
 * reflection, and its presence means "engine declared". The engine work itself is CoreService's;
 * endSession hands a run still left up to CoreService.stop.
 */
package ru.talrovo.app.core;

import android.content.Context;

import app.core.CoreAnswer;
import app.core.CoreService;
import app.core.XrayBridge;

public class CoreEngineFactory {

    public CoreEngineFactory() {
    }

    /** Гасит ядро и мост, если после остановки движка они ещё работают. */
    public static void endSession(Context context) {
        CoreAnswer state = XrayBridge.callCore("getXrayState", null, false);
        boolean coreRunning = state.data != null && state.data.optBoolean("running", false);
        TunNative tun = TunNative.INSTANCE;
        boolean bridgeRunning = tun.isLoaded() && tun.nativeIsRunning();
        if (coreRunning || bridgeRunning) {
            new CoreService(context.getApplicationContext()).stop("session_end");
        }
    }
}
