/*
 * Hosts the Flutter UI and settles platform-channel requests that are left pending in shared
 * static fields. Android callbacks carry the answers back: onActivityResult finishes a file pick
 * (request 37123) or VPN consent (request 37121), onRequestPermissionsResult finishes the
 * notification permission request (37122), and onNewIntent forwards a data URL to the links
 * channel. Each pending holder is read and nulled before it is answered, so a late or repeated
 * callback finds nothing and no request is answered twice. onDestroy gives every still-open
 * request a negative answer and detaches the channels, so the Dart side is never left waiting on a
 * dead activity.
 */
package ru.talrovo.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import io.flutter.plugin.common.EventChannel;

import io.flutter.embedding.android.FlutterActivity;

import io.flutter.embedding.engine.FlutterEngine;

import io.flutter.embedding.engine.dart.DartExecutor;

import app.bridge.PlatformChannelHelpers;

import channels.ChannelHolder;

import app.consent.ConsentCallback;

import app.device.DeviceIdentity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

import app.reachability.NetworkMonitor;
import app.reachability.NetworkWatchCallback;

import app.notify.NotificationBridge;

import app.push.PushMethodHandler;

import ru.talrovo.app.poll.NoticePollWorker;

import channels.ActivityRegistry;
import app.events.EventQueue;

import app.tunnel.JournalLog;
import app.tunnel.ServiceJournal;
import app.tunnel.ServiceTask;
import app.tunnel.TunnelStateHolder;
import app.tunnel.TunnelUtil;
import app.tunnel.VpnController;

/**
 * Точка входа Flutter'а: результаты выбора файла, согласия на VPN и
 * разрешения на уведомления, входящие ссылки и освобождение каналов.
 */
public final class MainActivity extends FlutterActivity {

    public static final int DEFAULT_FLAG = 0;

    /** Канал, в который уходят входящие ссылки. */
    public MethodChannel eventSink;

    /**
     * Teardown runs in a fixed order: the poll flag, the network watch, pending answers, then the
     * channels, with super.onDestroy called only at the very end.
     */
    @Override
    public final void onDestroy() {
        NoticePollWorker.active = false;

        // снять слежение за сетью
        NetworkWatchCallback networkCallback = NetworkMonitor.networkCallback;
        // The callback field is nulled before unregistering, so a second onDestroy skips this
        // block. The context and lastSummary are reset together so nothing keeps a reference to
        // the old context.
        if (networkCallback != null) {
            NetworkMonitor.networkCallback = null;
            ConnectivityManager manager = NetworkMonitor.connectivityManager(NetworkMonitor.appContext);
            NetworkMonitor.appContext = null;
            NetworkMonitor.lastSummary = null;
            if (manager != null) {
                try {
                    // unregisterNetworkCallback throws IllegalArgumentException for a callback
                    // that is not registered. That case is ignored because being unregistered is
                    // all that is wanted here.
                    manager.unregisterNetworkCallback(networkCallback);
                } catch (IllegalArgumentException e) {
                }
            }
        }
        // Cleared even when no network callback was registered.
        NetworkMonitor.listener = null;

        // ожидающий выбор файла завершается «не выбрано»
        Boolean notPicked = Boolean.FALSE;
        Map<String, Boolean> pickResult = Collections.singletonMap("picked", notPicked);
        MethodChannel.Result pendingPick = PlatformChannelHelpers.pendingResult;
        if (pendingPick != null) {
            // The holder is nulled before it gets the map, so a pick result arriving later finds
            // nothing to answer.
            PlatformChannelHelpers.pendingResult = null;
            pendingPick.success(pickResult);
        }

        // убрать ожидание согласия туннеля
        ConsentCallback consentCallback = TunnelUtil.pendingConsent;
        if (consentCallback != null) {
            // An open consent request is completed as "aborted" with -1 as the waited time. This
            // is the same sentinel onActivityResult uses when no request time was recorded.
            consentCallback.complete("aborted", -1L);
        }
        TunnelUtil.pendingConsent = null;
        // Zero here makes a later 37121 result compute waitedMs as -1.
        TunnelUtil.pendingSinceMs = 0L;

        // отказ ожидающему запросу разрешения на уведомления
        MethodChannel.Result permissionResult = NotificationBridge.pendingResult;
        if (permissionResult != null) {
            // Unlike the pick holder, this one is nulled after it is answered.
            permissionResult.success(notPicked);
        }
        NotificationBridge.pendingResult = null;
        MethodChannel notificationChannel = NotificationBridge.routeLog;
        if (notificationChannel != null) {
            notificationChannel.setMethodCallHandler(null);
        }
        NotificationBridge.routeLog = null;
        NotificationBridge.pendingClick = null;
        NotificationBridge.activity = null;
        NotificationBridge.appContext = null;

        // убрать каналы VPN, если они привязаны к этой активности
        VpnController vpnController = VpnController.INSTANCE;
        // VPN statics are released only when they are bound to this instance. If another
        // MainActivity instance has since taken them over, they are left untouched.
        if (VpnController.activity == this) {
            MethodChannel vpnChannel = VpnController.methods;
            if (vpnChannel != null) {
                vpnChannel.setMethodCallHandler(null);
            }
            VpnController.methods = null;
            EventChannel vpnEvents = VpnController.holder;
            if (vpnEvents != null) {
                vpnEvents.setStreamHandler(null);
            }
            VpnController.holder = null;
            EventQueue state = TunnelStateHolder.bus;
            state.dispatcher.invoke(new ServiceTask(0, state, vpnController));
            VpnController.eventSink = null;
            VpnController.activity = null;
            ServiceJournal.lastCheckedMs = -1L;
        }

        // убрать канал push
        MethodChannel pushChannel = PushMethodHandler.channel;
        if (pushChannel != null) {
            pushChannel.setMethodCallHandler(null);
        }
        PushMethodHandler.channel = null;

        // The registry's d and e are reset only when the activity is really finishing, not when it
        // is being recreated after a configuration change.
        if (isFinishing()) {
            ActivityRegistry registry = ChannelHolder.registry;
            registry.d = null;
            registry.e = null;
        }

        // убрать канал входящих ссылок
        MethodChannel linksChannel = eventSink;
        if (linksChannel != null) {
            linksChannel.setMethodCallHandler(null);
        }
        eventSink = null;

        super.onDestroy();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The launch intent is checked before super.onCreate, so the mark is in place before the
        // base class setup runs.
        DeviceIdentity.markLeanbackLaunch(getApplicationContext(), getIntent());
        super.onCreate(savedInstanceState);
    }

    /**
     * Создаёт каналы и выставляет статики, которые читает остальной код; интент запуска
     * разбирается как новый, чтобы ссылка или нажатие уведомления при холодном старте не терялись.
     */
    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        Context app = getApplicationContext();
        DartExecutor messenger = flutterEngine.executor;
        NoticePollWorker.active = true;
        VpnController.activity = this;
        VpnController.appContext = app;
        NotificationBridge.activity = this;
        NotificationBridge.appContext = app;
        // Dart нового движка ещё не сказал notify.clicksReady: нажатия ждут его
        NotificationBridge.clicksReady = false;
        PushMethodHandler.initialize(app);
        NotificationBridge.createChannels(app);

        VpnController.methods = new MethodChannel(messenger, "talrovo/vpn");
        VpnController.methods.setMethodCallHandler(new ChannelCalls(0, this));
        VpnController.holder = new EventChannel(messenger, "talrovo/vpn/events");
        VpnController.holder.setStreamHandler(VpnController.INSTANCE);
        NotificationBridge.routeLog = new MethodChannel(messenger, "talrovo/notify");
        NotificationBridge.routeLog.setMethodCallHandler(NotificationBridge.instance);
        PushMethodHandler.channel = new MethodChannel(messenger, "talrovo/push");
        PushMethodHandler.channel.setMethodCallHandler(PushMethodHandler.INSTANCE);
        new MethodChannel(messenger, "talrovo/platform").setMethodCallHandler(new ChannelCalls(1, this));
        new EventChannel(messenger, "talrovo/net/events").setStreamHandler(NetworkMonitor.INSTANCE);
        eventSink = new MethodChannel(messenger, "talrovo/links");

        onNewIntent(getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that first
        // started the activity.
        setIntent(intent);
        DeviceIdentity.markLeanbackLaunch(getApplicationContext(), intent);

        // ссылка, пришедшая уже работающей активности, уходит событием в канал
        String url = intent.getDataString();
        // A null or empty data string sends nothing. While eventSink is null (after onDestroy),
        // the link is dropped rather than queued.
        if (url != null && !url.isEmpty()) {
            MethodChannel linksChannel = eventSink;
            if (linksChannel != null) {
                // The event payload is a one-entry map keyed "url", for example {url: the link's
                // data string}.
                linksChannel.invokeMethod("links.incoming", Collections.singletonMap("url", url), null);
            }
        }

        // Runs for every new intent, whether or not it carried a link.
        NotificationBridge.onNotificationIntent(intent);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // запрос разрешения на уведомления
        if (requestCode == 37122) {
            // Only the first grant result counts. An empty array, as when the request is
            // cancelled, is answered false; {PERMISSION_GRANTED} is answered true.
            MethodChannel.Result pending = NotificationBridge.pendingResult;
            if (pending != null) {
                NotificationBridge.pendingResult = null;
                pending.success(grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // выбор файла: байты и имя уходят в Dart
        if (requestCode == 37123) {
            Uri uri;
            if (data != null) {
                uri = data.getData();
            } else {
                uri = null;
            }
            // A cancelled pick, a non-OK result or a missing URI all take the "picked false"
            // branch below.
            if (resultCode == RESULT_OK && uri != null) {
                try {
                    byte[] bytes = PlatformChannelHelpers.readUriBytes(uri, this);
                    // A null read still counts as a pick: the answer has picked true, the display
                    // name and an empty byte array.
                    if (bytes == null) {
                        // провайдер ничего не вернул — выбор всё равно считается сделанным
                        Map<String, Object> result = new LinkedHashMap<>();
                        result.put("picked", Boolean.TRUE);
                        result.put("name", PlatformChannelHelpers.getDisplayName(uri, this));
                        result.put("bytes", new byte[0]);
                        MethodChannel.Result pending = PlatformChannelHelpers.pendingResult;
                        if (pending != null) {
                            PlatformChannelHelpers.pendingResult = null;
                            pending.success(result);
                        }
                    } else {
                        // A LinkedHashMap keeps the keys in the order picked, name, bytes.
                        Map<String, Object> result = new LinkedHashMap<>();
                        result.put("picked", Boolean.TRUE);
                        result.put("name", PlatformChannelHelpers.getDisplayName(uri, this));
                        result.put("bytes", bytes);
                        MethodChannel.Result pending = PlatformChannelHelpers.pendingResult;
                        if (pending != null) {
                            PlatformChannelHelpers.pendingResult = null;
                            pending.success(result);
                        }
                    }
                } catch (Throwable throwable) {
                    // Any failure is caught here, including one thrown by getDisplayName. The
                    // holder gets "attachment_read" plus the exception's simple class name, e.g.
                    // "SecurityException".
                    String errorName = throwable.getClass().getSimpleName();
                    MethodChannel.Result pending = PlatformChannelHelpers.pendingResult;
                    if (pending != null) {
                        PlatformChannelHelpers.pendingResult = null;
                        pending.error("attachment_read", errorName, null);
                    }
                }
            } else {
                Map<String, Boolean> result = Collections.singletonMap("picked", Boolean.FALSE);
                MethodChannel.Result pending = PlatformChannelHelpers.pendingResult;
                if (pending != null) {
                    PlatformChannelHelpers.pendingResult = null;
                    pending.success(result);
                }
            }
        }

        // Fetched on every result, although only the consent branch reads it.
        Context context = getApplicationContext();

        // системный диалог согласия на VPN
        if (requestCode == 37121) {
            // The callback is taken and cleared first, so each consent request completes at most
            // once.
            ConsentCallback callback = TunnelUtil.pendingConsent;
            TunnelUtil.pendingConsent = null;
            long waitedMs;
            // elapsedRealtime keeps wall-clock changes out of the wait time. For example, a
            // request at 10000 ms and a result at 10450 ms give waitedMs 450; with no recorded
            // start the value is -1.
            if (TunnelUtil.pendingSinceMs > 0L) {
                waitedMs = SystemClock.elapsedRealtime() - TunnelUtil.pendingSinceMs;
            } else {
                waitedMs = -1L;
            }
            TunnelUtil.pendingSinceMs = 0L;
            // Without a callback the result is dropped, but the start time has already been reset
            // above.
            if (callback != null) {
                // RESULT_OK stores a granted decision. A refusal is checked first for always-on
                // lockdown by another app, then for a fast refusal, and only otherwise stored as
                // denied.
                if (resultCode == RESULT_OK) {
                    try {
                        Context c = context.getApplicationContext();
                        SharedPreferences prefs = c.getSharedPreferences("talrovo.tunnel", Context.MODE_PRIVATE);
                        // commit writes synchronously. BootReceiver later reads consentGranted
                        // back from these same "talrovo.tunnel" preferences.
                        prefs.edit()
                            .putBoolean("consentGranted", true)
                            .putLong("consentAtMs", System.currentTimeMillis())
                            .commit();
                    } catch (Throwable throwable) {
                        JournalLog.logThrowable("store consent write", throwable);
                    }
                    JournalLog.log("consent: granted", "info");
                    callback.complete("granted", waitedMs);
                } else if (Boolean.TRUE.equals(TunnelUtil.isAlwaysOnLockdown(context))) {
                    // отказ пришёл от постоянного VPN другого приложения
                    JournalLog.log("consent: отказ системы, постоянный VPN у другого приложения", "info");
                    callback.complete("always_on_foreign", waitedMs);
                } else if (waitedMs >= 0 && waitedMs < 700) {
                    // слишком быстрый отказ: диалог, вероятно, не показывался,
                    // поэтому сохранённое решение сбрасывается
                    JournalLog.log("consent: отказ за " + waitedMs + "мс — диалог, похоже, не показывали", "info");
                    // Under 700 ms the keys are removed instead of set to false, so BootReceiver
                    // reads consent as null rather than revoked. For example, 450 ms removes the
                    // keys, while 1500 ms stores false; a waitedMs of -1 never enters this branch.
                    try {
                        Context c = context.getApplicationContext();
                        SharedPreferences prefs = c.getSharedPreferences("talrovo.tunnel", Context.MODE_PRIVATE);
                        prefs.edit()
                            .remove("consentGranted")
                            .remove("consentAtMs")
                            .commit();
                    } catch (Throwable throwable) {
                    }
                    // Failures to remove the keys are swallowed without logging, unlike the two
                    // writes.
                    callback.complete("denied", waitedMs);
                } else {
                    try {
                        Context c = context.getApplicationContext();
                        SharedPreferences prefs = c.getSharedPreferences("talrovo.tunnel", Context.MODE_PRIVATE);
                        prefs.edit()
                            .putBoolean("consentGranted", false)
                            .putLong("consentAtMs", System.currentTimeMillis())
                            .commit();
                    } catch (Throwable throwable) {
                        JournalLog.logThrowable("store consent write", throwable);
                    }
                    JournalLog.log("consent: denied", "info");
                    callback.complete("denied", waitedMs);
                }
            }
        }
    }
}
