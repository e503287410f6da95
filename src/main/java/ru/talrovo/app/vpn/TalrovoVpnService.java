/*
 * Runs the device VPN as a foreground service. onCreate sets up the notification channel and goes
 * foreground early. It then starts the journal and run tracker, creates the ConnectionSupervisor,
 * and starts watching network and screen events. onStartCommand records a run session and
 * always-on state in the "talrovo.tunnel" preferences. It then turns each intent action into a
 * task for the supervisor: start, reconnect, stop, or a restore decided from saved settings.
 * establishTunnel and closeTunnel own tunnelDescriptor, and onNetworkChanged swaps
 * underlyingNetwork under networkLock. onDestroy undoes every registration, gives the supervisor
 * up to 3 seconds to finish, and only then closes the TUN.
 */
package ru.talrovo.app.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import app.display.NotificationChannels;

import kotlin.jvm.internal.Intrinsics;

import androidx.core.app.ServiceCompat;

import app.receiver.ReceiverCompat;


import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.tunnel.ReconnectTask;
import app.tunnel.StartTask;
import app.tunnel.NetworkChangeTask;
import app.tunnel.TunSettings;
import app.tunnel.TunnelConfig;
import app.tunnel.TunOutcome;
import app.tunnel.ConnectionSupervisor;
import app.tunnel.JournalLog;
import app.tunnel.TunnelUtil;
import app.tunnel.NetworkBuilders;
import app.tunnel.SystemEventReceiver;
import app.tunnel.ConnState;
import app.tunnel.NetworkChangeCallback;
import app.tunnel.TunnelStateHolder;
import app.tunnel.TunnelStatus;
import app.tunnel.TunnelTask;
import app.tunnel.ServiceTask;
import app.tunnel.StopTask;
import app.tunnel.TunnelRunTracker;
import app.tunnel.ServiceJournal;

import ru.talrovo.app.MainActivity;



import common.ContextHelpers;

import app.reachability.DispatchFunction;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * Системный обработчик VPN: поднимает TUN, ведёт foreground‑сервис и реагирует
 * на смену сети.
 */
public final class TalrovoVpnService extends VpnService {
    /** Запущена ли служба. */
    public static volatile boolean running = false;

    /** Текущий экземпляр службы. */
    public static volatile TalrovoVpnService instance = null;

    /**
     * Every startForeground call in this class passes this id, so a later call re-posts the
     * service notification under the same id instead of adding a second one.
     */
    public static final int NOTIFICATION_ID = 1001;

    /** Автомат подключения: команды уходят в его рабочий поток. */
    public ConnectionSupervisor commandQueue;

    /**
     * TUN descriptor from the last successful establish(), and null while no tunnel is up.
     * establishTunnel always closes the previous one first, and closeTunnel clears the field, so
     * at most one descriptor is held at a time.
     */
    public ParcelFileDescriptor tunnelDescriptor;

    /** Конфиг текущей сессии. */
    public TunnelConfig config;

    /** Коллбэк сети; держим ссылку для снятия в onDestroy. */
    public NetworkChangeCallback networkCallback;

    /** Сеть, выставленная тоннелю как underlying. */
    public volatile Network underlyingNetwork;

    /**
     * Becomes true only after startForeground returned without throwing. onStartCommand checks it
     * to choose between updating the notification and trying startForeground again. stopService
     * sets it back to false.
     */
    public boolean foreground;

    /**
     * start_id последнего полученного Intent'а: stopSelfResult(startId) не
     * остановит службу, если после него пришла новая команда.
     */
    public volatile int startId;

    /**
     * onDestroy drops every message tagged with callbackToken from this handler, so none of them
     * runs after the service is gone.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Receives the screen-on and user-present broadcasts. It is registered in onCreate and
     * unregistered in onDestroy.
     */
    public final SystemEventReceiver screenReceiver = new SystemEventReceiver(0, this);

    /** Защищает смену underlyingNetwork. */
    public final Object networkLock = new Object();

    /** Токен отложенных сообщений mainHandler. */
    public final Object callbackToken = new Object();

    /**
     * Everything that onStartCommand relies on, foreground and commandQueue in particular, is set
     * up here before any command arrives. Each optional step has its own try/catch, so one failure
     * is logged and the remaining setup still runs.
     */
    @Override
    public final void onCreate() {
        super.onCreate();
        // The static flags are set first so other code sees the service as alive from the start.
        // onDestroy clears running, and clears instance only if it still points to this object.
        running = true;
        instance = this;
        // Канал уведомления службы (O+).
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                try {
                    // A failure here is only logged. If the startForeground below then fails too,
                    // onStartCommand retries it and stops the service if that fails again.
                    NotificationChannels.prepare();
                    NotificationChannel channel = NotificationChannels.tunnelChannel();
                    NotificationChannels.mute(channel);
                    NotificationChannels.hideBadge(channel);
                    manager.createNotificationChannel(channel);
                } catch (Throwable th) {
                    JournalLog.logThrowable("channel create failed", th);
                }
            }
        }
        // Ранний startForeground, чтобы служба не осталась без уведомления.
        if (!foreground) {
            try {
                // onCreate runs before any command, so config is still null here.
                // statusForAction(null) shows CONNECTING unless the shared state is already
                // CONNECTED or CONNECTING.
                Notification notice = TunnelUtil.buildNotification(this, statusForAction(null), this.config);
                // 1073741824 = FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                int fgType = Build.VERSION.SDK_INT >= 34 ? 1073741824 : 0;
                // The special-use type reaches the system only from API 34. On API 29–33 the
                // compat call receives 0, and below API 29 the plain two-argument startForeground
                // is used.
                if (Build.VERSION.SDK_INT >= 34) {
                    ServiceCompat.Api34Impl.startForeground(this, NOTIFICATION_ID, notice, fgType);
                } else if (Build.VERSION.SDK_INT >= 29) {
                    ServiceCompat.Api29Impl.startForeground(this, NOTIFICATION_ID, notice, fgType);
                } else {
                    startForeground(NOTIFICATION_ID, notice);
                }
                // This is reached only if no exception was thrown, so a failed early attempt
                // leaves foreground false and onStartCommand tries again.
                foreground = true;
            } catch (Throwable th) {
                JournalLog.logThrowable("service: ранний startForeground не прошёл", th);
            }
        }
        // probeHandler is set to null again in onDestroy, so it is non-null only while a service
        // instance lives.
        TunnelUtil.probeHandler = new DispatchFunction(1, this);

        ServiceJournal.start(getApplicationContext());

        TunnelRunTracker.instance.reconcileOrphans(getApplicationContext());

        JournalLog.log("service: onCreate", "info");

        // If this field is still null when a command arrives, onStartCommand stops the service and
        // returns START_NOT_STICKY.
        commandQueue = new ConnectionSupervisor(this);

        // Следим за сменой сети.
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        if (connectivity != null) {
            // The starting underlying network is found before the callback is registered.
            // onNetworkChanged then reacts only when a later lookup gives a different network.
            // setUnderlyingNetworks is not called for this first value.
            underlyingNetwork = findUsableNetwork(connectivity);
            NetworkChangeCallback callback = new NetworkChangeCallback(this, connectivity);
            try {
                // Only networks with the INTERNET capability are watched. networkCallback is
                // assigned only after registration succeeded, so onDestroy unregisters only a
                // callback that was actually registered.
                connectivity.registerNetworkCallback(
                    new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build(),
                    callback
                );
                networkCallback = callback;
            } catch (Throwable th) {
                JournalLog.logThrowable("network callback", th);
            }
        }
        // Наблюдатель экрана: включение экрана и разблокировка.
        try {
            // Screen-on and unlock broadcasts. From API 26 the receiver is registered as not
            // exported. Below that, the permission from ContextHelpers.receiverPermission is
            // passed as the broadcast permission.
            IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            screenFilter.addAction(Intent.ACTION_USER_PRESENT);
            if (Build.VERSION.SDK_INT >= 33) {
                ReceiverCompat.Api33Impl.registerReceiver(
                    this, screenReceiver, screenFilter, null, null, Context.RECEIVER_NOT_EXPORTED);
            } else if (Build.VERSION.SDK_INT >= 26) {
                ReceiverCompat.registerReceiver(
                    this, screenReceiver, screenFilter, null, null, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(screenReceiver, screenFilter, ContextHelpers.receiverPermission(this), null);
            }
        } catch (Throwable th) {
            JournalLog.logThrowable("screen watch: не встал", th);
        }
    }

    /**
     * Each start goes through four steps in order: make sure the service is foreground, open a run
     * record, store the always-on state, then turn the action into a supervisor task.
     * START_NOT_STICKY is returned only when foreground is refused or no supervisor exists. Every
     * other path returns START_STICKY, including those that call stopService.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the sticky service. Its action is then null,
        // and the run is recorded as "sticky".
        String action = intent != null ? intent.getAction() : null;
        // Stored before anything else, so stopService and the foreground-denied branch stop the
        // service only for this latest start id.
        this.startId = startId;
        // Example: with state DISCONNECTED and action START, the notification shows CONNECTING
        // "starting". With action STOP it keeps the current state unchanged.
        TunnelStatus immediate = statusForAction(action);
        if (foreground) {
            // Служба уже foreground — обновляем её же уведомление.
            TunnelUtil.postStatusNotification(this, immediate, config);
        } else {
            // Старт из фона может быть запрещён системой: тогда сообщаем
            // об ошибке и уходим без рестарта.
            try {
                Notification notice = TunnelUtil.buildNotification(this, immediate, config);
                // 1073741824 = FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                int fgType = Build.VERSION.SDK_INT >= 34 ? 1073741824 : 0;
                if (Build.VERSION.SDK_INT >= 34) {
                    ServiceCompat.Api34Impl.startForeground(this, NOTIFICATION_ID, notice, fgType);
                } else if (Build.VERSION.SDK_INT >= 29) {
                    ServiceCompat.Api29Impl.startForeground(this, NOTIFICATION_ID, notice, fgType);
                } else {
                    startForeground(NOTIFICATION_ID, notice);
                }
                foreground = true;
            } catch (Throwable th) {
                JournalLog.logThrowable("startForeground failed", th);
                // The ERROR state and the stored stop reason record why nothing happened. No
                // supervisor task is published in this branch.
                TunnelStateHolder.setState(
                    new TunnelStatus(ConnState.ERROR, "foreground_denied",
                        "Система не дала запустить службу из фона", 16370), null);
                TunnelUtil.storeStop(this, "foreground_denied", "startForeground отказал");
                stopSelfResult(this.startId);
                JournalLog.log("service: onStartCommand " + (action == null ? "(без действия)" : action)
                    + " — foreground отказал, автомат не поднимаем", "error");
                return START_NOT_STICKY;
            }
        }
        JournalLog.log("service: onStartCommand " + (action == null ? "(без действия)" : action), "info");

        // Учётный сеанс службы: открываем, если он ещё не открыт.
        Context appContext = getApplicationContext();
        String by;
        // Example labels: START with byUser true, which is also the default when the extra is
        // missing, gives "user", and false gives "restore". The system VpnService action gives
        // "always_on", and any other action gives "system".
        if (intent == null) {
            by = "sticky";
        } else if ("ru.talrovo.app.vpn.STOP".equals(action)) {
            by = "stop";
        } else if ("ru.talrovo.app.vpn.RECONNECT".equals(action)) {
            by = "reconnect";
        } else if ("ru.talrovo.app.vpn.START".equals(action)) {
            by = intent.getBooleanExtra("byUser", true) ? "user" : "restore";
        } else if ("android.net.VpnService".equals(action)) {
            by = "always_on";
        } else {
            by = "system";
        }
        // Here TunnelRunTracker.runActive serves as the run-open flag. The first command after it
        // was cleared opens one run record, and later commands reuse that record until onDestroy
        // clears the flag.
        if (!TunnelRunTracker.runActive) {
            Context ctx = appContext.getApplicationContext();
            TunnelRunTracker.runActive = true;
            String newId = UUID.randomUUID().toString();
            // runId comes from a fresh random UUID through StringsKt.take(..., 6), and runId is
            // what both the stored record and the log lines carry.
            TunnelRunTracker.runId = StringsKt.take(newId, 6);
            String runId = TunnelRunTracker.runId;
            int launch = ServiceJournal.launchSeq;
            try {
                // The editor collects the run fields, and the single commit below writes them
                // synchronously together with runBoot.
                SharedPreferences.Editor editor = ctx.getApplicationContext()
                    .getSharedPreferences("talrovo.tunnel", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("runOpen", true)
                    .putString("runId", runId)
                    .putLong("runAtMs", System.currentTimeMillis())
                    .putString("runBy", by)
                    .putInt("runLaunch", launch);
                // runBoot is always written. It holds -1 when boot_count can't be read, so a run
                // record always has the key.
                int boot = -1;
                try {
                    boot = Settings.Global.getInt(ctx.getContentResolver(), "boot_count");
                } catch (Throwable ignored) {
                    // boot_count недоступен — остаётся -1
                }
                editor.putInt("runBoot", boot).commit();
            } catch (Throwable th) {
                JournalLog.logThrowable("store run open", th);
            }
            JournalLog.log(
                "service_start: run=" + TunnelRunTracker.runId
                    + " by=" + by + " launch=" + ServiceJournal.launchSeq, "info");
        }

        // Below API 29 the always-on state is inferred from the start action alone. Lockdown is
        // not recorded in this branch, and a start with any other action leaves the stored values
        // unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // До API 29 isAlwaysOn() нет: системный старт по действию VpnService
            // считаем always-on.
            if ("android.net.VpnService".equals(action)) {
                try {
                    Context rb = getApplicationContext();
                    rb.getSharedPreferences("talrovo.tunnel", Context.MODE_PRIVATE)
                        .edit().putBoolean("alwaysOnSelf", true)
                        .putLong("alwaysOnAtMs", System.currentTimeMillis()).commit();
                } catch (Throwable th) {
                    JournalLog.logThrowable("store alwaysOn self write", th);
                }
                // The always-on start is treated as granted consent, passed through
                // TunnelUtil.storeConsent.
                TunnelUtil.storeConsent(this, true);
                JournalLog.log("service: always-on self=1 (системный старт, API<29)", "info");
            }
        } else {
            // If isAlwaysOn throws, aoKnown becomes false and none of the always-on keys are
            // touched, so a value stored earlier survives.
            boolean ao = false;
            boolean aoKnown = true;
            try {
                ao = isAlwaysOn();
            } catch (Throwable th) {
                JournalLog.logThrowable("isAlwaysOn", th);
                aoKnown = false;
            }
            // Без ответа isAlwaysOn() ничего не пишем.
            if (aoKnown) {
                // Lockdown is written only if its query succeeded. Otherwise only alwaysOnSelf and
                // its time are rewritten, and any older alwaysOnSelfLockdown stays as it was.
                boolean aoLockdownOk = false;
                boolean aoLockdown = false;
                try {
                    aoLockdown = isLockdownEnabled();
                    aoLockdownOk = true;
                } catch (Throwable th) {
                    JournalLog.logThrowable("isLockdownEnabled", th);
                }
                if (aoLockdownOk) {
                    try {
                        Context rb = getApplicationContext();
                        rb.getSharedPreferences("talrovo.tunnel", Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("alwaysOnSelf", ao)
                            .putBoolean("alwaysOnSelfLockdown", aoLockdown)
                            .putLong("alwaysOnAtMs", System.currentTimeMillis())
                            .commit();
                    } catch (Throwable th) {
                        JournalLog.logThrowable("store alwaysOn write", th);
                    }
                } else {
                    try {
                        Context rb = getApplicationContext();
                        rb.getSharedPreferences("talrovo.tunnel", Context.MODE_PRIVATE)
                            .edit().putBoolean("alwaysOnSelf", ao)
                            .putLong("alwaysOnAtMs", System.currentTimeMillis()).commit();
                    } catch (Throwable th) {
                        JournalLog.logThrowable("store alwaysOn self write", th);
                    }
                }
                // Always-on на нас означает, что согласие системой выдано.
                if (ao) {
                    try {
                        Context rb = getApplicationContext();
                        rb.getSharedPreferences("talrovo.tunnel", Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("consentGranted", true)
                            .putLong("consentAtMs", System.currentTimeMillis())
                            .commit();
                    } catch (Throwable th) {
                        JournalLog.logThrowable("store consent write", th);
                    }
                }
                // The log shows lockdown as "?" when isLockdownEnabled threw.
                JournalLog.log("service: always-on self=" + ao
                    + " lockdown=" + (aoLockdownOk ? String.valueOf(aoLockdown) : "?"), "info");
            }
        }

        // Read once into a local, so every branch below works with the same supervisor even if the
        // field changes.
        ConnectionSupervisor supervisor = commandQueue;
        if (supervisor == null) {
            JournalLog.log("service: автомат не создан, уходим", "info");
            // Without a supervisor no command can be carried out, so the service stops and asks
            // not to be restarted.
            stopService();
            return START_NOT_STICKY;
        }

        if ("ru.talrovo.app.vpn.START".equals(action)) {
            String json = intent.getStringExtra("config");
            // The intent config is used only if the extra is non-empty and parseConfigOrNull
            // returns a config. A missing, empty or unparsable extra falls back to the string
            // saved under "config".
            TunnelConfig start = (json == null || json.length() == 0)
                ? null : TunnelUtil.parseConfigOrNull(json);
            // Нет конфига в интенте — берём сохранённый.
            if (start == null) {
                String kept = null;
                try {
                    Context os = getApplicationContext();
                    kept = os.getSharedPreferences("talrovo.tunnel", Context.MODE_PRIVATE)
                        .getString("config", null);
                } catch (Throwable th) {
                    JournalLog.logThrowable("store config read", th);
                }
                if (kept != null && kept.length() != 0) {
                    start = TunnelUtil.parseConfigOrNull(kept);
                }
            }
            // The config is accepted only if every node has a core. Otherwise the start is handled
            // exactly like a missing config.
            if (start != null && start.allNodesHaveCore()) {
                this.config = start;
                boolean byUser = intent.getBooleanExtra("byUser", true);
                // running is set and generation incremented before publishing. The new
                // generation travels inside the StartTask, and start, reconnect, stop, revoke and
                // destroy each increment generation.
                supervisor.running = true;
                int generation = supervisor.generation.incrementAndGet();
                supervisor.publish(new StartTask(supervisor, start, byUser, generation));
                return START_STICKY;
            }
            JournalLog.log("service: старт без конфига", "info");
            TunnelStateHolder.setState(
                new TunnelStatus(ConnState.ERROR, "no_config",
                    "Настройки подключения не найдены", 16370), null);
            // stopService below stops only if no newer command arrived, yet this path still
            // returns START_STICKY.
            TunnelUtil.storeStop(this, "no_config", "нет конфига");
            stopService();
            return START_STICKY;
        }
        if ("ru.talrovo.app.vpn.RECONNECT".equals(action)) {
            // A reconnect without a reason is recorded as "manual".
            String reason = intent.getStringExtra("reason");
            if (reason == null) {
                reason = "manual";
            }
            supervisor.running = true;
            int generation = supervisor.generation.incrementAndGet();
            supervisor.publish(new ReconnectTask(supervisor, reason, generation));
            return START_STICKY;
        }
        if ("ru.talrovo.app.vpn.STOP".equals(action)) {
            String reason = intent.getStringExtra("reason");
            if (reason == null) {
                reason = "user";
            }
            JournalLog.log("stop: disconnect " + reason, "info");
            // A stop clears running and increments generation, but unlike start and reconnect
            // it does not pass the new value into the task.
            supervisor.running = false;
            supervisor.generation.incrementAndGet();
            supervisor.publish(new StopTask(supervisor, reason, 2));
            return START_STICKY;
        }

        // Иной старт (sticky-перезапуск, системный always-on): поднимаем тоннель
        // только при включённом переключателе или always-on и наличии конфига.
        int bySystem = "android.net.VpnService".equals(action) ? 1 : 0;
        // This branch handles null or unknown actions and the system VpnService action. Example: a
        // sticky restart with alwaysOnSelf stored true, desired false, and a saved config whose
        // nodes all have a core still publishes a StartTask with byUser false.
        boolean byAlwaysOn;
        if (bySystem == 0) {
            Boolean selfFlag = null;
            try {
                SharedPreferences sp = getApplicationContext().getSharedPreferences(
                    "talrovo.tunnel", Context.MODE_PRIVATE);
                // A missing key stays null, and areEqual(null, TRUE) is false, so only a stored
                // true counts as always-on.
                if (sp.contains("alwaysOnSelf")) {
                    selfFlag = sp.getBoolean("alwaysOnSelf", false);
                }
            } catch (Throwable th) {
                JournalLog.logThrowable("store alwaysOn read", th);
            }
            byAlwaysOn = Intrinsics.areEqual(selfFlag, Boolean.TRUE);
        } else {
            byAlwaysOn = true;
        }
        boolean desired = TunnelUtil.readDesired(this);
        TunnelConfig saved = TunnelUtil.readConfig(this);
        JournalLog.log("service: restore alwaysOn=" + byAlwaysOn + " by_system=" + bySystem
            + " desired=" + desired + " config=" + (saved != null), "info");
        // A missing or incomplete saved config always ends in ERROR "no_config", whatever desired
        // and always-on say.
        if (saved == null || !saved.allNodesHaveCore()) {
            TunnelStateHolder.setState(
                new TunnelStatus(ConnState.ERROR, "no_config",
                    "Настройки подключения не найдены", 16370), null);
            stopService();
        } else if (desired || byAlwaysOn) {
            this.config = saved;
            supervisor.running = true;
            int generation = supervisor.generation.incrementAndGet();
            supervisor.publish(new StartTask(supervisor, saved, false, generation));
        } else {
            JournalLog.log("service: подключаться не просили — уходим", "info");
            stopService();
        }
        return START_STICKY;
    }

    /** Свайп из списка задач VPN не останавливает. */
    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        // This only logs. Because no stop is requested here, swiping the task away leaves the
        // service and the tunnel running.
        JournalLog.log("service: задача снята, туннель продолжает работу", "info");
    }

    /** Разрешённые и исключённые приложения для тоннеля. */
    public final void applyAppSplit(VpnService.Builder builder, TunnelConfig requested) {
        // Empty names and this app's own package are dropped from the allowed list. If at least
        // one allowed package is actually added, the method returns without applying any
        // exclusions, since VpnService.Builder does not accept allowed and disallowed applications
        // together. Example: allowedApps ["", own package, "x.y"] with x.y installed adds only x.y
        // and returns.
        ArrayList<String> allowed = new ArrayList<>();
        for (String pkg : requested.allowedApps) {
            if (pkg.length() > 0 && !pkg.equals(getPackageName())) {
                allowed.add(pkg);
            }
        }
        if (!allowed.isEmpty()) {
            int added = 0;
            for (String pkg : allowed) {
                try {
                    builder.addAllowedApplication(pkg);
                    added++;
                } catch (PackageManager.NameNotFoundException e) {
                    JournalLog.log("split: пакет " + pkg + " не найден", "info");
                }
            }
            // If every allowed package was missing, the method falls through. All apps are then
            // tunnelled except this one and the disallowed list.
            if (added > 0) {
                return;
            }
            JournalLog.log("split: белый список пуст после проверки, туннелируем всё", "info");
        }
        try {
            // In all-apps mode this app's own traffic is excluded from the tunnel. A failure here
            // is only logged.
            builder.addDisallowedApplication(getPackageName());
        } catch (Throwable th) {
            JournalLog.logThrowable("split: себя исключить не удалось", th);
        }
        for (String pkg : requested.disallowedApps) {
            // The disallowed list gets the same filtering as the allowed list. A package that is
            // not installed is logged and skipped.
            if (pkg.length() == 0 || pkg.equals(getPackageName())) {
                continue;
            }
            try {
                builder.addDisallowedApplication(pkg);
            } catch (PackageManager.NameNotFoundException e) {
                JournalLog.log("split: пакет " + pkg + " не найден", "info");
            }
        }
    }

    /** Закрыть текущий TUN, если он поднят. */
    public final void closeTunnel(String reason) {
        // The descriptor is read into a local and the field cleared before closing, so
        // tunnelDescriptor is null afterwards even if close throws, and a second call does
        // nothing.
        ParcelFileDescriptor descriptor = this.tunnelDescriptor;
        if (descriptor == null) {
            return;
        }
        this.tunnelDescriptor = null;
        try {
            descriptor.close();
            JournalLog.log("tun down (" + reason + ")", "info");
        } catch (Throwable th) {
            JournalLog.logThrowable("tun close failed", th);
        }
    }

    /**
     * Пересобрать TUN по конфигу. При отказе establish() пробует тихий
     * prepare() и записывает, есть ли согласие на VPN.
     */
    public final TunOutcome establishTunnel(TunnelConfig requested) {
        // The current TUN is always closed first. On success the result holds the fd and two empty
        // strings. On failure it holds fd 0 and a code: "always_on_foreign", "consent_required",
        // or "tun_failed" with the exception's simple class name. consentGranted is written true
        // on success and false whenever establish() yields null.
        boolean ipv6Enabled = requested.ipv6Enabled;
        int mtu = requested.mtu;
        closeTunnel("rebuild");
        try {
            TunSettings settings = requested.toSettings();
            // This only logs a warning. IPv6 is added below only when settings.ipv6Enabled.
            if (!settings.ipv6Addresses.isEmpty()) {
                JournalLog.log("tun: " + CollectionsKt.joinToString(settings.ipv6Addresses, ",", "", "", -1, "...", null) +
                    " в конфиге — IPv6-адрес при ipv6=" + (ipv6Enabled ? "on" : "off") +
                    ", заменён умолчанием", "warn");
            }
            VpnService.Builder builder = new VpnService.Builder()
                .setSession(requested.sessionName)
                .setMtu(mtu)
                .addAddress(settings.ipv4Address, settings.ipv4Prefix)
                .addRoute("0.0.0.0", 0)
                .addDnsServer(settings.dns);
            if (settings.ipv6Enabled) {
                builder.addAddress(requested.ipv6, requested.ipv6Prefix);
                builder.addRoute("::", 0);
            }
            if (Build.VERSION.SDK_INT >= 29) {
                NetworkBuilders.setUnmetered(builder);
            }
            // Тап по VPN в системных настройках открывает приложение.
            Intent cfg = new Intent(this, MainActivity.class);
            cfg.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 2 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
            // FLAG_IMMUTABLE is required for PendingIntents from API 31.
            builder.setConfigureIntent(PendingIntent.getActivity(
                this, 2, cfg,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            applyAppSplit(builder, requested);
            // establish() returns null when this app is not the prepared VPN. canPrepareVpn
            // decides whether one more attempt is worthwhile.
            ParcelFileDescriptor pfd = builder.establish();
            // Вторая попытка — только если prepare() подготовил нас без диалога.
            if (pfd == null && canPrepareVpn()) {
                pfd = builder.establish();
                JournalLog.log(pfd != null
                    ? "establish: со второй попытки после тихого prepare()"
                    : "establish: и после тихого prepare() вернул null", "info");
            }
            if (pfd != null) {
                tunnelDescriptor = pfd;
                try {
                    Context rc = getApplicationContext();
                    rc.getSharedPreferences("talrovo.tunnel", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("consentGranted", true)
                        .putLong("consentAtMs", System.currentTimeMillis())
                        .commit();
                } catch (Throwable th) {
                    JournalLog.logThrowable("store consent write", th);
                }
                JournalLog.log("tun up: fd=" + pfd.getFd() + " mtu=" + mtu
                    + " ipv6=" + (ipv6Enabled ? "on" : "off"), "info");
                // Only the int fd is handed on. tunnelDescriptor keeps the ParcelFileDescriptor
                // that owns it, and closeTunnel is what closes it.
                return new TunOutcome(pfd.getFd(), "", "");
            }
            // establish() вернул null — согласия нет.
            try {
                Context rc = getApplicationContext();
                rc.getSharedPreferences("talrovo.tunnel", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("consentGranted", false)
                    .putLong("consentAtMs", System.currentTimeMillis())
                    .commit();
            } catch (Throwable th) {
                JournalLog.logThrowable("store consent write", th);
            }
            // Only a definite TRUE gives "always_on_foreign". A null (unknown) or false result
            // gives "consent_required".
            Boolean foreign = TunnelUtil.isAlwaysOnLockdown(this);
            if (Intrinsics.areEqual(foreign, Boolean.TRUE)) {
                // Постоянный VPN выбран у другого приложения.
                JournalLog.log("establish отказал: постоянный VPN у другого приложения", "info");
                return new TunOutcome(0, "always_on_foreign", "Постоянным VPN выбрано другое приложение");
            }
            JournalLog.log("establish вернул null: согласия нет (чужой always-on=" + foreign + ")", "info");
            return new TunOutcome(0, "consent_required", "Нужно разрешение системы на VPN");
        } catch (Throwable th) {
            JournalLog.logThrowable("establish failed", th);
            // Any exception from the settings, the builder or establish() ends here as
            // "tun_failed" with fd 0.
            return new TunOutcome(0, "tun_failed", th.getClass().getSimpleName());
        }
    }

    /** Снять foreground и остановить службу, если не пришла новая команда. */
    public final void stopService() {
        // Foreground is always removed and the flag reset. stopSelfResult(startId) then stops the
        // service only if startId is still the latest id received. Otherwise the service stays
        // alive without foreground, and the next onStartCommand calls startForeground again.
        try {
            ServiceCompat.stopForeground(this, STOP_FOREGROUND_REMOVE);
        } catch (Throwable th) {
            JournalLog.logThrowable("stopForeground failed", th);
        }
        foreground = false;
        if (!stopSelfResult(startId)) {
            JournalLog.log("service: остановка отменена — пришла новая команда (start_id="
                + startId + ")", "info");
        }
    }

    /**
     * Можно ли повторить establish(): только если чужого VPN нет и prepare()
     * не требует диалога.
     */
    public final boolean canPrepareVpn() {
        // Only a definite FALSE from hasForeignVpnNetwork allows a retry, while null (unknown) and
        // TRUE both refuse. prepare() returning null means this app is already the prepared VPN. A
        // non-null Intent needs a dialog, which this method never shows.
        Boolean foreign = TunnelUtil.hasForeignVpnNetwork(this);
        if (!Intrinsics.areEqual(foreign, Boolean.FALSE)) {
            JournalLog.log("establish вернул null: prepare() не зовём — чужой VPN активен="
                + (foreign == null ? "?" : foreign), "info");
            return false;
        }
        Intent prepare;
        try {
            prepare = VpnService.prepare(this);
        } catch (Throwable th) {
            JournalLog.logThrowable("prepare() упал", th);
            return false;
        }
        if (prepare != null) {
            JournalLog.log("establish вернул null: prepare() просит диалог — согласия правда нет", "info");
            return false;
        }
        JournalLog.log(
            "establish вернул null: prepare() подготовил нас без диалога — пробуем ещё раз",
            "info");
        return true;
    }

    /** Сменилась сеть: обновить underlying-сеть и сообщить автомату. */
    public static final void onNetworkChanged(TalrovoVpnService service, ConnectivityManager connectivity) {
        // The compare-and-set under networkLock publishes at most one task per real change. A
        // lookup equal to the stored network returns at once. Example: Wi-Fi replaced by mobile
        // publishes hasNetwork true with "net=<mobile> was=<wifi>". Losing every network stores
        // null and publishes hasNetwork false.
        Network network = findUsableNetwork(connectivity);
        Network previous;
        synchronized (service.networkLock) {
            previous = service.underlyingNetwork;
            if (Intrinsics.areEqual(network, previous)) {
                return;
            }
            service.underlyingNetwork = network;
        }
        // null is never passed to setUnderlyingNetworks here, so the last declared network stays
        // set when every network is gone.
        if (network != null) {
            try {
                service.setUnderlyingNetworks(new Network[]{network});
            } catch (Throwable th) {
                JournalLog.logThrowable("underlying networks", th);
            }
        }
        // Read once into a local. After onDestroy nulls commandQueue, a late callback publishes
        // nothing.
        ConnectionSupervisor supervisor = service.commandQueue;
        if (supervisor != null) {
            boolean hasNetwork = network != null;
            Object was = previous == null ? "-" : previous;
            String description = "net=" + String.valueOf(network == null ? "-" : network) + " was=" + was;
            supervisor.publish(new NetworkChangeTask(supervisor, hasNetwork, description));
        }
    }

    /**
     * Найти физическую сеть для тоннеля: активная не-VPN сеть, иначе
     * проверенная сеть с интернетом, иначе первая с интернетом.
     */
    public static Network findUsableNetwork(ConnectivityManager connectivity) {
        // Any exception ends in null, the same result as having no usable network.
        try {
            Network active = connectivity.getActiveNetwork();
            NetworkCapabilities activeCaps = active != null
                ? connectivity.getNetworkCapabilities(active)
                : null;
            // The active network wins whenever it is not a VPN, without checking INTERNET or
            // VALIDATED.
            if (active != null && activeCaps != null
                && !activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            ) {
                return active;
            }
            // Among the rest, the order of getAllNetworks decides ties: the first VALIDATED
            // candidate wins, otherwise the first candidate.
            Network[] networks = connectivity.getAllNetworks();
            if (networks == null) {
                networks = new Network[0];
            }
            ArrayList<Network> candidates = new ArrayList<>();
            for (Network network : networks) {
                NetworkCapabilities caps = connectivity.getNetworkCapabilities(network);
                if (caps == null
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    continue;
                }
                candidates.add(network);
            }
            Network probed = null;
            for (Network candidate : candidates) {
                // Capabilities are read again, and a network that has vanished in between yields
                // null and is skipped.
                NetworkCapabilities caps = connectivity.getNetworkCapabilities(candidate);
                if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    probed = candidate;
                    break;
                }
            }
            return probed != null
                ? probed
                : (candidates.isEmpty() ? null : candidates.get(0));
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * When the system takes the VPN away, running is cleared and generation incremented before
     * the TunnelTask is published.
     */
    @Override
    public final void onRevoke() {
        JournalLog.log("service: onRevoke", "info");
        ConnectionSupervisor supervisor = commandQueue;
        if (supervisor != null) {
            JournalLog.log("revoked: система забрала туннель", "info");
            supervisor.running = false;
            supervisor.generation.incrementAndGet();
            supervisor.publish(new TunnelTask(supervisor, 10));
        }
    }

    /**
     * The steps run in a fixed order: close the run record, clear the static state and callbacks,
     * give the supervisor up to 3000 ms, and only then close the TUN.
     */
    @Override
    public final void onDestroy() {
        JournalLog.log("service: onDestroy", "info");
        // Закрываем учётный сеанс службы.
        Context appContext = getApplicationContext();
        // This closes the run record opened in onStartCommand. Clearing the flag lets the next
        // start open a new run with a new runId.
        if (TunnelRunTracker.runActive) {
            TunnelRunTracker.runActive = false;
            Context rb = appContext.getApplicationContext();
            try {
                rb.getApplicationContext().getSharedPreferences("talrovo.tunnel", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("runOpen", false)
                    .commit();
            } catch (Throwable th) {
                JournalLog.logThrowable("store run close", th);
            }
            JournalLog.log(
                "service_stop: run=" + TunnelRunTracker.runId + " reason=destroy", "info");
            TunnelRunTracker.runId = "";
        }
        running = false;
        if (instance == this) {
            instance = null;
        }
        TunnelUtil.probeHandler = null;
        // This removes only the messages tagged with callbackToken. probeHandler is cleared just
        // before.
        mainHandler.removeCallbacksAndMessages(callbackToken);
        NetworkChangeCallback callback = networkCallback;
        if (callback != null) {
            networkCallback = null;
            try {
                ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
                if (connectivity != null) {
                    connectivity.unregisterNetworkCallback(callback);
                }
            } catch (Throwable th) {
                JournalLog.logThrowable("network callback release", th);
            }
        }
        try {
            // unregisterReceiver throws if the receiver was never registered, which happens when
            // registration failed in onCreate. That case is ignored.
            unregisterReceiver(screenReceiver);
        } catch (Throwable ignored) {
            // не зарегистрирован (сбой регистрации выше)
        }
        // Ждём, пока рабочий поток автомата завершит работу, но не дольше 3 с.
        ConnectionSupervisor sup = commandQueue;
        if (sup != null) {
            // The ServiceTask receives the latch. generation is incremented and running
            // cleared before it is published, as in every other stop path.
            CountDownLatch done = new CountDownLatch(1);
            sup.generation.incrementAndGet();
            sup.running = false;
            sup.publish(new ServiceTask(2, sup, done));
            boolean finished = false;
            try {
                finished = done.await(3000L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt status so code further up can still see the interrupt.
                // finished stays false and a warning follows.
                Thread.currentThread().interrupt();
            }
            if (!finished) {
                JournalLog.log("shutdown: рабочий поток не ответил за 3000мс — закрываем TUN не дождавшись",
                    "warn");
            }
        }
        // The supervisor reference is dropped and the TUN closed only after the wait, so a worker
        // that answers in time has finished before its descriptor is closed.
        commandQueue = null;
        closeTunnel("destroy");
        super.onDestroy();
    }

    /** Статус для уведомления при получении команды. */
    public static TunnelStatus statusForAction(String action) {
        // STOP keeps the current state. Any other action, including null, shows CONNECTING
        // "starting" unless the state is CONNECTED or CONNECTING. Example: ERROR with START gives
        // CONNECTING, while CONNECTED with RECONNECT stays CONNECTED.
        TunnelStatus state = TunnelStateHolder.state;
        if ("ru.talrovo.app.vpn.STOP".equals(action)) {
            return state;
        }
        ConnState stage = state.stage;
        if (stage != ConnState.CONNECTED && stage != ConnState.CONNECTING) {
            return new TunnelStatus(
                ConnState.CONNECTING, "starting",
                null, 16378);
        }
        return state;
    }

}
