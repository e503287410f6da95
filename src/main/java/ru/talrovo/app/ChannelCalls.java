/*
 * The method-call handlers MainActivity sets on its channels, one class with a kind per role. Kind 0
 * serves talrovo/vpn and kind 1 talrovo/platform; each passes a method name to the handler the code
 * already has and answers notImplemented for an unknown one. Calls that block (journal reads and
 * update.*) run off the main thread as kind 2 and answer through UpdateManager.mainHandler as kind 3.
 */
package ru.talrovo.app;

import android.content.Context;

import java.util.Map;

import org.json.JSONException;

import app.bridge.PlatformChannelHelpers;
import app.device.DeviceIdentity;
import app.device.DeviceInfoTask;
import app.reachability.NetworkMonitor;
import app.tunnel.TunnelUtil;
import app.tunnel.VpnController;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import updater.UpdateManager;

/**
 * Разбор вызовов каналов talrovo/vpn и talrovo/platform по именам методов.
 */
public final class ChannelCalls implements MethodChannel.MethodCallHandler, Runnable {
    /**
     * Chooses the role. 0 answers vpn calls in onMethodCall, and any other value sends calls to
     * the platform chain there; in run, 3 delivers a finished value and every other kind does the
     * blocking work.
     */
    public final int kind;
    public final MainActivity activity;
    public final String method;
    public final Map arguments;
    public final MethodChannel.Result result;
    /** Ответ фоновой работы: значение или Throwable. */
    public final Object value;

    /**
     * Channel handlers need only kind and activity; method, arguments, result and value stay null
     * because onMethodCall takes them from each call instead.
     */
    public ChannelCalls(int kind, MainActivity activity) {
        this(kind, activity, null, null, null, null);
    }

    public ChannelCalls(int kind, MainActivity activity, String method, Map arguments, MethodChannel.Result result, Object value) {
        this.kind = kind;
        this.activity = activity;
        this.method = method;
        this.arguments = arguments;
        this.result = result;
        this.value = value;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Context app = activity.getApplicationContext();
        String method = call.method;
        // Arguments that are not a map, including none at all, become null, so every handler below
        // must accept a null map.
        Map arguments = call.arguments instanceof Map ? (Map) call.arguments : null;
        if (kind == 0) {
            switch (method) {
                case "vpn.start":
                    try {
                        // A JSONException thrown by startTunnel is answered as a vpn_start error
                        // with its message.
                        VpnController.startTunnel(app, call, result);
                    } catch (JSONException e) {
                        result.error("vpn_start", e.getMessage(), null);
                    }
                    return;
                case "vpn.stop":
                    VpnController.stopTunnel(app, result);
                    return;
                case "vpn.consent":
                    VpnController.requestVpnConsent(result);
                    return;
                case "vpn.status":
                    result.success(VpnController.buildStatusMap());
                    return;
                case "vpn.shareLinks":
                    VpnController.shareLinks(call, result);
                    return;
                case "vpn.caps":
                    // Capabilities are collected on a new thread; DeviceInfoTask is handed result,
                    // so nothing is answered here.
                    new Thread(new DeviceInfoTask(app, result, 2)).start();
                    return;
                case "vpn.lastStop":
                    result.success(TunnelUtil.readStopSnapshot(app));
                    return;
                case "vpn.journal":
                case "vpn.journalSince":
                    // Both journal reads block, so a kind 2 copy carrying this call's method,
                    // arguments and result runs them on a new thread, and run later posts the
                    // answer back.
                    new Thread(new ChannelCalls(2, activity, method, arguments, result, null)).start();
                    return;
                default:
                    result.notImplemented();
                    return;
            }
        }
        // Reached only when kind is not 0. Each update.* call runs on UpdateManager.executor as a
        // kind 2 copy instead of on the main thread.
        if (method.startsWith("update.")) {
            UpdateManager.executor.execute(new ChannelCalls(2, activity, method, arguments, result, null));
            return;
        }
        // A cached identity is answered at once; without one, DeviceInfoTask mode 0 builds it on a
        // new thread.
        if (method.equals("identity.read")) {
            Object cached = DeviceIdentity.cachedIdentity;
            if (cached != null) {
                result.success(cached);
            } else {
                new Thread(new DeviceInfoTask(app, result, 0)).start();
            }
            return;
        }
        // Each helper returns null for a method it does not own, so the first non-null answer
        // wins. The order here decides which helper serves a name that more than one claims.
        Object answer = PlatformChannelHelpers.handleAutostart(method, arguments, activity);
        if (answer == null) answer = PlatformChannelHelpers.getClockInfo(activity, method);
        if (answer == null) answer = NetworkMonitor.handleCommand(activity, method);
        if (answer == null) answer = DeviceIdentity.handleIdentityRequest(activity, method);
        if (answer != null) {
            result.success(answer);
        } else if (!PlatformChannelHelpers.handlePickImage(method, arguments, activity, result)) {
            result.notImplemented();
        }
    }

    @Override
    public final void run() {
        // Kind 3 only delivers value. A Throwable becomes an error coded with the method name, and
        // a null message is sent as the text "null".
        if (kind == 3) {
            if (value instanceof Throwable) {
                result.error(method, String.valueOf(((Throwable) value).getMessage()), null);
            } else {
                result.success(value);
            }
            return;
        }
        Context app = activity.getApplicationContext();
        Object answer;
        try {
            // Kind 2 work. Any Throwable, errors included, is caught and carried back as value, so
            // the caller still gets an answer.
            switch (method) {
                case "vpn.journal":
                    answer = VpnController.readJournalText();
                    break;
                case "vpn.journalSince":
                    answer = VpnController.readJournalSummary();
                    break;
                case "update.start":
                    answer = UpdateManager.startUpdate(app, arguments);
                    break;
                case "update.status":
                    answer = UpdateManager.getUpdateStatus(app, arguments);
                    break;
                case "update.reset":
                    answer = UpdateManager.resetUpdates(app, arguments);
                    break;
                default:
                    // An unknown method is also answered through mainHandler, since Flutter
                    // results are answered on the platform thread.
                    UpdateManager.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            result.notImplemented();
                        }
                    });
                    return;
            }
        } catch (Throwable t) {
            answer = t;
        }
        // The answer is not sent from this worker thread; a kind 3 copy posted to mainHandler
        // delivers it.
        UpdateManager.mainHandler.post(new ChannelCalls(3, activity, method, arguments, result, answer));
    }
}
