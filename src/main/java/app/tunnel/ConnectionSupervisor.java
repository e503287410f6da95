/*
 * Runs the whole VPN connection lifecycle on one worker thread: it raises the TUN adapter, walks
 * the configured nodes starting each one in a CoreService engine and verifying it through its
 * SOCKS port, then keeps the session alive. Once connected, timed health checks, a 5 s traffic
 * stall poll and network re-verification each post their next step under their own handler token,
 * so teardown can cancel one kind of work without touching the others. Failures go to
 * scheduleReconnect or retryLater, which back off and post another connect cycle; after 8 counted
 * cycles stopStorm ends the session. Every state change goes through publishState, which builds a
 * TunnelStatus from the fields below and publishes it to TunnelStateHolder and the notification. A
 * generation counter captured as a session lets long-running steps notice that they have been
 * superseded or stopped.
 */
package app.tunnel;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.CoreService;
import app.core.XrayBridge;
import app.display.Format;
import app.reachability.NetworkMonitor;
import app.device.DeviceInfoSupplier;
import app.reachability.DispatchFunction;
import collections.IndexedDeque;
import kotlin.jvm.internal.Intrinsics;
import ru.talrovo.app.core.CoreEngineFactory;
import ru.talrovo.app.core.TunNative;
import app.task.CallbackTask;
import ru.talrovo.app.vpn.TalrovoVpnService;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;
import kotlin.text.Charsets;
import kotlin.text.CharsKt;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function0;

/**
 * Connection supervisor: all of its work runs on one dedicated worker thread, tasks reach it via
 * {@link #publish} and {@link #postDelayed}. A connect cycle walks the configured nodes in order
 * and retries with a bounded back-off.
 */
public final class ConnectionSupervisor {

    // Handler tokens: each kind of scheduled work can be cancelled on its own.
    public static final Object reconnectToken = new Object();
    public static final Object healthToken = new Object();
    public static final Object networkToken = new Object();
    public static final Object pendingToken = new Object();
    public static final Object connectToken = new Object();
    /**
     * Tunnel failure codes that end the session through failConnection instead of being retried;
     * any other non-empty or defaulted tun code goes to retryLater.
     */
    public static final Set NON_RETRYABLE_CODES =
            SetsKt.setOf(new String[]{"always_on_foreign", "consent_required"});
    /**
     * Back-off ladder indexed by reconnectStep; any step past the end reuses the last entry, so
     * the fifth and every later retry waits 30 s.
     */
    public static final int[] RECONNECT_DELAYS_SEC = {2, 4, 8, 15, 30};
    public static final int[] STALL_DELAYS_SEC = {2, 5, 15, 60};

    // — live state mirrored into TunnelStatus —
    public boolean stormStopped;
    /**
     * Number of nodes started since the last scheduleReconnect; published as the per-node attempt
     * count in every status.
     */
    public int attemptCount;
    public TunnelNode currentNode;
    // offline episode that is reported as node_switch on the next verified connect
    public PendingSwitch pendingSwitch;
    /**
     * elapsedRealtime at which the current run of failed health probes began; 0 means no run is
     * open.
     */
    public long healthFailStartMs;
    public long netFailStartMs; // SystemClock ms первого подряд идущего сбоя (длительность офлайна)
    public long healthDueMs; // когда должен был стрельнуть следующий health-тик (SystemClock)
    /**
     * Set when a failure in the current run was triggered by the stall detector; turns the
     * reported switch reason into tunnel_silent.
     */
    public boolean silentSeen;
    /**
     * File descriptor of the TUN adapter; 0 whenever tunUp is false, and a value of 0 or less
     * makes the cycle retry rather than start an engine.
     */
    public int tunFd;

    // — connect cycle —
    public TunnelConfig config;
    /**
     * Engine currently started for a node, or null between attempts; every path that stops it also
     * nulls this field.
     */
    public CoreService engine;
    /**
     * True while the adapter from establishTunnel is open; lets later cycles reuse the adapter,
     * and teardown closes it only when set.
     */
    public boolean tunUp;
    /**
     * Where the next cycle starts its node rotation; taken modulo the node count, so it may grow
     * past the list size.
     */
    public int nodeIndex;
    /**
     * Volatile, so a stop written from another thread is visible to the stale checks made on the
     * worker during a long cycle or probe.
     */
    public volatile boolean running;
    /**
     * Cycles started since the last verified connect; reset only in onConnected.
     */
    public int connectAttempts;
    /**
     * Reconnect cycles counted towards the storm limit of 8; only cycles begun with a usable
     * uplink are counted.
     */
    public int autoCycles;

    // — health & stall —
    public int healthFailures;
    /**
     * Byte counters from the previous health tick, used to report rx/tx growth between ticks;
     * re-baselined in onConnected.
     */
    public long lastRxBytes;
    public long lastTxBytes;
    public boolean stallDetected; // последний fail пришёл от детектора заморозки
    /**
     * uptimeMillis of the last stall-triggered health check; the detector waits at least 30 s
     * before triggering again.
     */
    public long lastStallKickMs;
    public long lastHealthyAtMs;
    /**
     * Non-retryable network-verify failures in a row; the second one reconnects.
     */
    public int netFailCount;
    /**
     * Index into RECONNECT_DELAYS_SEC for the next retry; advanced by every retry and reset to 0
     * on a verified connect.
     */
    public int reconnectStep;
    public int pendingCount;
    /**
     * elapsedRealtime of the verified connect, restarted by a successful network verify; source of
     * the up_s values in logs.
     */
    public long connectedAtMs;

    public final TalrovoVpnService vpnService;
    public final HandlerThread workerThread;
    public final Handler handler;
    /**
     * Session counter; a step captures its value and treats any later difference as being
     * superseded.
     */
    public final AtomicInteger generation;
    public ConnState state;
    /**
     * Wall-clock time of the last state change; publishState updates it only when the state
     * actually differs.
     */
    public long stateSinceMs;
    public final WindowState stallMonitor;
    /**
     * Builds the wake lock on first use through TunnelTask; the holder may yield null, and
     * probeWithWakeLock then probes without a lock.
     */
    public final Lazy wakeLockHolder;
    /**
     * Shared counters for uplink waits and health-log throttling; every access is synchronized on
     * this object.
     */
    public final StartState counters;

    /**
     * Starts the dedicated worker thread before creating the Handler on its looper, so every
     * posted task runs there in post order; the supervisor starts DISCONNECTED with no engine and
     * no adapter.
     */
    public ConnectionSupervisor(TalrovoVpnService vpnService) {
        this.vpnService = vpnService;
        HandlerThread thread = new HandlerThread("vpnapp-vpn");
        thread.start();
        workerThread = thread;
        handler = new Handler(workerThread.getLooper());
        generation = new AtomicInteger(0);
        state = ConnState.DISCONNECTED;
        stateSinceMs = System.currentTimeMillis();
        stallMonitor = new WindowState();
        TunnelTask wakeLockFactory = new TunnelTask(this, 0);
        wakeLockHolder = LazyKt.lazy(wakeLockFactory);
        counters = new StartState(new DeviceInfoSupplier(7));
    }

    /**
     * True when the supervisor was stopped or the generation moved on since the cycle captured it;
     * the connect loop checks it before each node and after each blocking step.
     */
    public static final boolean isCycleStale(ConnectionSupervisor supervisor, int session) {
        return !supervisor.running || supervisor.generation.get() != session;
    }

    /**
     * Renders a tri-state flag for logs: TRUE gives "1", FALSE gives "0" and null gives "?".
     */
    public static String boolToFlag(Boolean value) {
        if (Intrinsics.areEqual(value, Boolean.TRUE)) {
            return "1";
        }
        if (Intrinsics.areEqual(value, Boolean.FALSE)) {
            return "0";
        }
        if (value != null) {
            throw new NoWhenBranchMatchedException();
        }
        return "?";
    }

    /**
     * Same test as isCycleStale, used by the health check after each probe so a result from an old
     * session is dropped.
     */
    public static final boolean isHealthStale(ConnectionSupervisor supervisor, int session) {
        return !supervisor.running || supervisor.generation.get() != session;
    }

    /** Publishes a new status; bits of {@code defaultsMask} select the default for each optional argument. */
    public static void publishState(ConnectionSupervisor supervisor, ConnState nextState, TunnelStep step,
                                    String code, String message, TunnelNode node, long retryInMs,
                                    int defaultsMask) {
        // Each set bit replaces one argument with its default: 0x02 step NONE, 0x08 empty message,
        // 0x10 no node, 0x20 retry -1, 0x80 empty core name; a clear 0x40 sets the storm flag. For
        // example 248 keeps only state, step and code, while 232 also keeps the node.
        TunnelStep actualStep = (defaultsMask & 2) != 0 ? TunnelStep.NONE : step;
        String net = "";
        String actualMessage = (defaultsMask & 8) != 0 ? "" : message;
        TunnelNode actualNode;
        if ((defaultsMask & 0x10) != 0) {
            actualNode = null;
        } else {
            actualNode = node;
        }
        long noUptime = -1L;
        long actualRetryIn = (defaultsMask & 0x20) != 0 ? -1L : retryInMs;
        // The flag is true only when bit 0x40 is clear; among the masks passed here only
        // stopStorm's 178 leaves it clear, so only the storm-stopped status carries it.
        boolean stormFlag = (defaultsMask & 0x40) == 0;
        String coreName = (defaultsMask & 0x80) != 0 ? "" : "xray+hev";
        // Keeps stateSinceMs on repeated publishes of the same state, so the status shows how long
        // the current state has lasted rather than the time of the last update.
        if (nextState != supervisor.state) {
            supervisor.stateSinceMs = System.currentTimeMillis();
        }
        supervisor.state = nextState;
        String tag;
        // Missing node fields become empty strings, so the status and the summary below never hold
        // null text.
        if (actualNode == null || (tag = actualNode.tag) == null) {
            tag = "";
        }
        String variant;
        if (actualNode == null || (variant = actualNode.variant) == null) {
            variant = "";
        }
        String lap;
        if (actualNode == null || (lap = actualNode.lap) == null) {
            lap = "";
        }
        int attempts = supervisor.connectAttempts;
        long since = supervisor.stateSinceMs;
        if (actualNode != null) {
            String nodeNet = actualNode.net;
            if (nodeNet != null) {
                net = nodeNet;
            }
        }
        int nodeAttempts = supervisor.attemptCount;
        TunnelStatus status = new TunnelStatus(nextState, actualStep, code, actualMessage, tag, variant, lap,
                attempts, since, actualRetryIn, stormFlag, coreName, net, nodeAttempts);
        CoreService activeEngine = supervisor.engine;
        // Publishes the status together with the engine's current traffic snapshot, or null when
        // no engine is running.
        TunnelStateHolder.setState(status, activeEngine != null ? activeEngine.currentSession() : null);
        TalrovoVpnService service = supervisor.vpnService;
        // From API 30 a short text summary of the process state is stored with the system, so a
        // later exit report shows the stage, code, node and uptime.
        if (Build.VERSION.SDK_INT >= 30) {
            // Short process-state summary that the system hands back in exit reports.
            if (nextState == ConnState.CONNECTED) {
                // The connected time is recorded only on the first CONNECTED publish, so later
                // CONNECTED updates keep the original start; any other state clears it.
                if (ExitReports.lastExitSeenAt == 0L) {
                    ExitReports.lastExitSeenAt = SystemClock.elapsedRealtime();
                }
            } else {
                ExitReports.lastExitSeenAt = 0L;
            }
            // Uptime in seconds, or -1 when not connected; -1 leaves the "up=" field out.
            long upSeconds = ExitReports.lastExitSeenAt != 0L
                    ? (SystemClock.elapsedRealtime() - ExitReports.lastExitSeenAt) / 1000L
                    : noUptime;
            StringBuilder builder = new StringBuilder("stage=");
            builder.append(nextState.label());
            // Optional fields are added only when present; a connecting cycle might produce
            // "stage=<label> code=no_uplink attempt=3", and a connected one adds " up=42".
            if (code.length() > 0) {
                builder.append(" code=");
                builder.append(code);
            }
            if (tag.length() > 0) {
                builder.append(" node=");
                builder.append(tag);
            }
            if (attempts > 0) {
                builder.append(" attempt=");
                builder.append(attempts);
            }
            if (upSeconds >= 0L) {
                builder.append(" up=");
                builder.append(upSeconds);
            }
            byte[] bytes = builder.toString().getBytes(Charsets.UTF_8);
            // The summary is cut to 128 bytes; the cut may fall inside a multi-byte UTF-8
            // character.
            if (bytes.length > 128) {
                bytes = Arrays.copyOf(bytes, 128);
            }
            // Lookup and store are each wrapped separately, so a failure in either never breaks
            // the status publish.
            ActivityManager manager = null;
            try {
                manager = service.getApplicationContext().getSystemService(ActivityManager.class);
            } catch (Throwable ignored) {
            }
            if (manager != null) {
                try {
                    manager.setProcessStateSummary(bytes);
                } catch (Throwable error) {
                    JournalLog.logThrowable("exit: записка не легла", error);
                }
            }
        }
        // The notification is refreshed only while the service runs in the foreground.
        if (service.foreground) {
            TunnelUtil.postStatusNotification(service, status, service.config);
        }
    }

    /**
     * Schedules the next health tick: 30 s while the screen is interactive, 60 s otherwise or when
     * the power service cannot be read. The previous tick is cancelled first, so at most one is
     * pending, and healthDueMs records when it should fire so the tick can report its own
     * lateness.
     */
    public static void scheduleHealthCheck(ConnectionSupervisor supervisor) {
        boolean interactive = false;
        try {
            Object systemService = supervisor.appContext().getSystemService("power");
            interactive = ((PowerManager) systemService).isInteractive();
        } catch (Throwable ignored) {
        }
        long delayMs;
        if (interactive) {
            delayMs = 30000L;
        } else {
            delayMs = 60000L;
        }
        Object token = healthToken;
        supervisor.cancelCallbacks(token);
        supervisor.healthDueMs = SystemClock.elapsedRealtime() + delayMs;
        supervisor.postDelayed(token, delayMs, new TunnelTask(supervisor, 2));
    }

    /**
     * Stops an engine while swallowing and logging any error, so teardown and retry paths always
     * continue.
     */
    public static void stopEngine(CoreService engine, String reason) {
        try {
            engine.stop(reason);
        } catch (Throwable error) {
            JournalLog.logThrowable("engine stop failed", error);
        }
    }

    /**
     * Used after a connected session breaks. Stops polling and any engine, moves nodeIndex one
     * node on so the next round starts with the following node, and posts a StopTask retry after
     * the back-off delay under reconnectToken. Unlike retryLater it also resets attemptCount and
     * cancels the stall poll.
     */
    public final void scheduleReconnect(String reason, String message) {
        cancelCallbacks(connectToken);
        attemptCount = 0;
        // The storm limit is checked before this cycle is counted, so the ninth attempt after
        // eight counted cycles stops the session.
        if (autoCycles >= 8) {
            stopStorm(reason);
            return;
        }
        // Only a usable uplink counts towards the reconnect storm.
        if (isUplinkUsable()) {
            autoCycles++;
        } else {
            JournalLog.log("auto reconnect: цикл не в счёт шторма — uplink="
                    .concat(TunnelUtil.uplinkState(appContext())), "info");
        }
        // The old engine is stopped at once rather than when the reconnect fires, so it does not
        // keep running during the back-off.
        CoreService oldEngine = engine;
        if (oldEngine != null) {
            stopEngine(oldEngine, reason);
        }
        engine = null;
        // With three nodes, a session on node 1 that fails makes the next cycle start at node 2.
        nodeIndex++;
        int step = this.reconnectStep;
        int[] delays = RECONNECT_DELAYS_SEC;
        // Example: reconnectStep 1 picks index 1, giving a 4000 ms delay and leaving reconnectStep
        // at 2; step 7 is clamped to index 4, giving 30000 ms.
        int delayIndex = step < delays.length ? step : delays.length - 1;
        step++;
        this.reconnectStep = step;
        long delayMs = delays[delayIndex] * 1000L;
        // Mask 208 drops the node and core name but keeps the step, reason, message and the delay,
        // so the UI can show when the retry happens.
        publishState(this, ConnState.CONNECTING, TunnelStep.CORE_UP, reason, message, null, delayMs, 208);
        JournalLog.log("auto reconnect in " + delayMs + "ms (цикл " + autoCycles
                + ", причина " + reason + ") " + TunnelUtil.buildStatusSummary(appContext()), "info");
        Object token = reconnectToken;
        cancelCallbacks(token);
        // Any reconnect already pending is removed first, so repeated failures never stack up
        // several cycles.
        postDelayed(token, delayMs, new StopTask(this, reason, 0));
    }

    /** Probe through the SOCKS port of the engine while holding a wake lock. */
    public final ProbeResult probeWithWakeLock(int socksPort, long timeoutMs, String socksUser, String socksPass,
                                               Function0 shouldStop) {
        // The lock lives 5 s longer than the probe timeout, e.g. 15000 ms for a 10000 ms probe, so
        // it expires on its own if a release is missed.
        PowerManager.WakeLock lock = (PowerManager.WakeLock) wakeLockHolder.getValue();
        if (lock != null) {
            // Failure to acquire is ignored; the probe still runs, just without the CPU held
            // awake.
            long lockTimeoutMs = 5000L + timeoutMs;
            try {
                lock.acquire(lockTimeoutMs);
            } catch (Throwable ignored) {
            }
        }
        ProbeResult result;
        try {
            result = TunnelUtil.runConnectProbe(socksPort, timeoutMs, socksUser, socksPass, shouldStop);
        } catch (Throwable error) {
            // On an exception the lock is released before the error is rethrown; the normal path
            // releases it after the probe. Both check isHeld because the lock may already have
            // timed out.
            if (lock != null) {
                try {
                    if (lock.isHeld()) {
                        lock.release();
                    }
                } catch (Throwable ignored) {
                }
            }
            // The original error reaches the caller; with a task it ends in runGuarded.
            throw error;
        }
        try {
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        } catch (Throwable ignored) {
        }
        return result;
    }

    public final void cancelCallbacks(Object token) {
        handler.removeCallbacksAndMessages(token);
    }

    /**
     * Decides whether a reconnect cycle counts towards the storm limit. "ok" and "unknown" count;
     * "unvalidated" counts only if the direct probe returned TRUE, so null or FALSE do not; any
     * other state, such as "none", does not count.
     */
    public final boolean isUplinkUsable() {
        String uplink = TunnelUtil.uplinkState(appContext());
        switch (uplink) {
            case "ok":
            case "unknown":
                return true;
            case "unvalidated":
                // counts only when connectivity has been proven directly
                return Intrinsics.areEqual(TunnelUtil.cachedDirectOkValue(), Boolean.TRUE);
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------- cycle

    public final void connectCycle(String reason) {
        // A stopped supervisor ignores queued connect tasks.
        if (!this.running) {
            return;
        }
        // Captures the generation once; every later stale check compares against this value to
        // detect a newer session or a stop.
        int session = generation.get();
        TunnelConfig cfg = config;
        // Without a config, or if a node lacks a core, the cycle falls through to
        // failConnection("no_config") at the end and the session ends.
        if (cfg != null && cfg.allNodesHaveCore()) {
            // With no uplink at all the round is not started; it waits instead, and neither
            // connectAttempts nor autoCycles change.
            boolean noUplink = TunnelUtil.uplinkState(appContext()).equals("none");
            StartState counters = this.counters;
            if (noUplink) {
                boolean firstWait;
                // The first check of a wait episode records its start time and logs; later checks
                // only increase the counter, so a long outage writes one warning line.
                synchronized (counters) {
                    if (counters.ready) {
                        counters.errors++;
                        firstWait = false;
                    } else {
                        counters.ready = true;
                        counters.errors = 1;
                        counters.lastTimeMs = ((Number) counters.owner.invoke()).longValue();
                        firstWait = true;
                    }
                }
                if (firstWait) {
                    JournalLog.log("no_uplink: круг не начинаем (повод " + reason + ", ждём сеть) "
                            + NetworkMonitor.describeNetwork(appContext()), "warn");
                }
                // Mask 210 clears the step and node and keeps the 30000 ms retry hint next to the
                // "no_uplink" code.
                publishState(this, ConnState.CONNECTING, null, "no_uplink", "Ждём сеть", null, 30000L, 210);
                Object token = reconnectToken;
                cancelCallbacks(token);
                // Re-checks in 30 s under reconnectToken, replacing any reconnect already pending.
                postDelayed(token, 30000L, new TunnelTask(this, 7));
                return;
            }
            CommandStamp wait;
            // Closes the wait episode exactly once and hands its duration and check count out of
            // the lock for logging; e.g. a wait started at 10000 ms and closed at 55000 ms after 3
            // checks logs 3 re-checks over 45 s.
            synchronized (counters) {
                if (!counters.ready) {
                    wait = null;
                } else {
                    counters.ready = false;
                    int checks = counters.errors;
                    wait = new CommandStamp(((Number) counters.owner.invoke()).longValue()
                            - counters.lastTimeMs, checks);
                }
            }
            if (wait != null) {
                int checks = wait.sequence;
                long waitedSec = wait.timestampMs / 1000;
                JournalLog.log("uplink: сеть появилась (повод " + reason + ") после " + checks
                        + " перепроверок за " + waitedSec + " с "
                        + NetworkMonitor.describeNetwork(appContext()), "info");
            }
            // Counts this cycle; the count appears in status and fail logs until a verified
            // connect resets it.
            connectAttempts++;
            // A run series is only counted while one is open, which is when seriesId is non-empty.
            if (TunnelRunTracker.seriesId.length() > 0) {
                TunnelRunTracker.cycles++;
            }
            ConnState connecting = ConnState.CONNECTING;
            publishState(this, connecting, TunnelStep.CONSENT, "consent", null, null, 0L, 248);
            // The adapter is raised only once per session; later cycles reuse tunFd until teardown
            // closes it.
            if (!tunUp) {
                publishState(this, connecting, TunnelStep.TUN_UP, "tun_up", null, null, 0L, 248);
                // establishTunnel reports failure as an fd of 0 or less together with a code and
                // message.
                TunOutcome tunOutcome = this.vpnService.establishTunnel(cfg);
                int fd = tunOutcome.fd;
                // An empty code is replaced by "tun_failed", which is not in NON_RETRYABLE_CODES
                // and so leads to a retry.
                if (fd <= 0) {
                    String code = tunOutcome.code;
                    if (code.length() == 0) {
                        code = "tun_failed";
                    }
                    // Codes in the non-retryable set end the session with keepAlive false, so no
                    // retry is scheduled.
                    if (NON_RETRYABLE_CODES.contains(code)) {
                        String text = tunOutcome.message;
                        failConnection(code, text.length() == 0 ? "Система не дала поднять туннель" : text, false);
                        return;
                    }
                    JournalLog.log("tun failed: " + code + " " + tunOutcome.message, "info");
                    String text = tunOutcome.message;
                    // Other adapter failures back off; the adapter stays down, so the next cycle
                    // tries establishTunnel again.
                    retryLater(code, text.length() == 0 ? "Не удалось поднять адаптер" : text);
                    return;
                }
                tunFd = fd;
                tunUp = true;
            }
            // Guards the reused-adapter path: the engine is never started on an fd of 0 or less.
            int tunnelFd = tunFd;
            if (tunnelFd <= 0) {
                retryLater("tun_failed", "Адаптер закрылся до старта ядра");
                return;
            }
            List nodes = cfg.nodes;
            int total = nodes.size();
            int cycles = this.autoCycles;
            // Node count and cycle count are copied into TunnelUtil's static fields for status
            // summaries.
            TunnelUtil.totalNodes = total;
            TunnelUtil.cycles = cycles;
            // Rotates the start point: nodeIndex 5 with 3 nodes gives start 2 and order [2, 0, 1];
            // a negative nodeIndex is treated as 0.
            int start = Math.floorMod(Math.max(nodeIndex, 0), nodes.size());
            int orderSize = nodes.size();
            List order = new ArrayList<>(orderSize);
            for (int index = 0; index < orderSize; index++) {
                order.add(Integer.valueOf((start + index) % nodes.size()));
            }
            String networkKey = TunnelUtil.uplinkType(appContext());
            String lastCoreError = "";
            // The remembered node is only applied to an unrotated round, so a rotation set by
            // scheduleReconnect to move past a failed node is not undone.
            if (start == 0) {
                // The node that last connected on this network goes first.
                Context context = appContext();
                long nowMs = System.currentTimeMillis();
                String remembered;
                // Without a network key no memory is read; any error while reading is logged and
                // treated as no memory.
                if (networkKey.length() != 0) {
                    try {
                        String record = context.getApplicationContext()
                                .getSharedPreferences("talrovo.node_memory", 0).getString(networkKey, null);
                        if (record != null) {
                            // freshNodeTag turns the stored record and the current time into a
                            // tag, or null when nothing applies.
                            remembered = TunnelUtil.freshNodeTag(nowMs, record);
                        } else {
                            remembered = null;
                        }
                    } catch (Throwable error) {
                        JournalLog.logThrowable("node memory: чтение", error);
                        remembered = null;
                    }
                } else {
                    remembered = null;
                }
                List reordered = order;
                if (remembered != null) {
                    int position = -1;
                    int size = order.size();
                    for (int index = 0; index < size; index++) {
                        Object item = order.get(index);
                        if (Intrinsics.areEqual(((TunnelNode) nodes.get(((Number) item).intValue())).tag, remembered)) {
                            position = index;
                            break;
                        }
                    }
                    // Only a match past the head moves; with order [0, 1, 2] and the remembered
                    // tag on node 2 the order becomes [2, 0, 1]. A match at position 0 or no match
                    // leaves the order as it is.
                    if (position > 0) {
                        List head = CollectionsKt.listOf(order.get(position));
                        ArrayList rest = new ArrayList<>();
                        for (int index = 0; index < size; index++) {
                            if (index != position) {
                                rest.add(order.get(index));
                            }
                        }
                        reordered = CollectionsKt.plus(head, rest);
                    }
                }
                // The order is replaced, and a log written, only when the move changed something.
                if (!reordered.equals(order)) {
                    JournalLog.log("nodes: в этой сети (" + networkKey + ") прошлый раз подключились через "
                            + remembered + " — она первой", "info");
                    order = reordered;
                }
            }
            // Nodes that recently failed on this network move to the end of the round.
            long now = SystemClock.elapsedRealtime();
            DedupCache cache = DedupCache.INSTANCE;
            DispatchFunction tagOf = new DispatchFunction(2, nodes);
            List cooled;
            // Nodes without a cooldown keep their relative order; nodes still cooling follow them,
            // sorted by LatencyComparator. When no node is cooling the original list is kept
            // unchanged.
            synchronized (cache) {
                ArrayList fresh = new ArrayList<>();
                for (Object item : order) {
                    if (DedupCache.recentLatency(networkKey, tagOf, now, ((Number) item).intValue()) == null) {
                        fresh.add(item);
                    }
                }
                if (fresh.size() == order.size()) {
                    cooled = order;
                } else {
                    ArrayList cooling = new ArrayList<>();
                    for (Object item : order) {
                        if (DedupCache.recentLatency(networkKey, tagOf, now, ((Number) item).intValue()) != null) {
                            cooling.add(item);
                        }
                    }
                    cooled = CollectionsKt.plus(fresh,
                            CollectionsKt.sortedWith(cooling, new LatencyComparator(networkKey, tagOf, now)));
                }
            }
            // The log lists each distinct tag whose mark on this network is between 0 and 600000
            // ms old; the reordering itself used recentLatency.
            if (!cooled.equals(order)) {
                ArrayList tags = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(nodes, 10));
                for (Object item : nodes) {
                    tags.add(((TunnelNode) item).tag);
                }
                Iterable distinctTags = CollectionsKt.toList(new LinkedHashSet<>(tags));
                ArrayList cooledTags;
                synchronized (DedupCache.INSTANCE) {
                    cooledTags = new ArrayList<>();
                    for (Object item : distinctTags) {
                        String tag = (String) item;
                        Long markedAt = (Long) DedupCache.CACHE.get(DedupCache.key(networkKey, tag));
                        if (markedAt != null) {
                            long age = now - markedAt;
                            if (0L <= age && age < 600000L) {
                                cooledTags.add(item);
                            }
                        }
                    }
                }
                JournalLog.log("nodes: недавно не прошли в этой сети (" + networkKey + ") — в конец круга: "
                        + CollectionsKt.joinToString(cooledTags, ",", "", "", -1, "...", null), "info");
                order = cooled;
            }
            // Reach targets: host and port of the "proxy" outbound of each node config.
            ArrayList targets = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(nodes, 10));
            for (Object item : nodes) {
                String json = ((TunnelNode) item).coreConfigJson;
                Target target = null;
                try {
                    JSONArray outbounds = new JSONObject(json).optJSONArray("outbounds");
                    if (outbounds != null) {
                        int length = outbounds.length();
                        JSONObject proxy = null;
                        for (int index = 0; index < length; index++) {
                            JSONObject candidate = outbounds.optJSONObject(index);
                            if (candidate != null && Intrinsics.areEqual(candidate.optString("tag"), "proxy")) {
                                proxy = candidate;
                                break;
                            }
                        }
                        if (proxy != null) {
                            JSONObject server = proxy.optJSONObject("settings");
                            // When settings has no "address", the first entry of "vnext", or else
                            // of "servers", supplies host and port; if neither array is present no
                            // target is recorded.
                            if (server != null && !server.has("address")) {
                                JSONArray vnext = server.optJSONArray("vnext");
                                JSONObject first;
                                if (vnext != null && (first = vnext.optJSONObject(0)) != null) {
                                    server = first;
                                } else {
                                    JSONArray servers = server.optJSONArray("servers");
                                    if (servers != null) {
                                        server = servers.optJSONObject(0);
                                    } else {
                                        server = null;
                                    }
                                }
                            }
                            if (server != null) {
                                String host = StringsKt.trim(server.optString("address")).toString();
                                int port = server.optInt("port", 0);
                                // Only a non-empty trimmed host with a port from 1 to 65535
                                // becomes a target; invalid JSON also leaves null.
                                if (host.length() != 0 && 1 <= port && port < 65536) {
                                    target = new Target(port, host);
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
                // targets stays index-aligned with nodes, with null for nodes whose address could
                // not be read.
                targets.add(target);
            }
            ArrayList knownTargets = new ArrayList<>();
            for (Object item : targets) {
                if (item != null) {
                    knownTargets.add(item);
                }
            }
            Set distinctTargets = CollectionsKt.toSet(knownTargets);
            // Reach checks run only with at least two nodes and at least one known address; with a
            // single node there is nothing to reorder.
            boolean reachOn = nodes.size() >= 2 && !distinctTargets.isEmpty();
            Set reachSet = reachOn ? distinctTargets : SetsKt.emptySet();
            ProbeTargets reachObject = ProbeTargets.INSTANCE;
            Target probeTarget = ProbeTargets.PROBE_TARGET;
            ProbeTask tcp = new ProbeTask(2, reachObject, ProbeTargets.class, "tcp",
                    "tcp(Lru/talrovo/app/vpn/NodeReach$Target;I)Lru/talrovo/app/vpn/NodeReach$Verdict;", 0, 0, 0);
            ProbeTask proveTls = new ProbeTask(2, reachObject, ProbeTargets.class, "proveTls",
                    "proveTls(Lru/talrovo/app/vpn/NodeReach$Target;I)Ljava/lang/Boolean;", 0, 0, 1);
            Set reachTargets = CollectionsKt.toSet(reachSet);
            ReachTracker round = new ReachTracker(reachTargets, probeTarget);
            // Per-check timeout: min(2000, 2500 - max(300, 500)) = 2000 ms; the 100 ms floor
            // applies only if the budget ever drops below it.
            long budgetMs = Math.min(2000L, 2500L - Math.max(300L, 2500L / 5));
            int timeoutMs = (int) (budgetMs < 100L ? 100L : budgetMs);
            // Each distinct target is checked once, plus the separate probe target when there is
            // one, even if no node target was found.
            for (Target target : (LinkedHashSet<Target>) SetsKt.plus(reachTargets,
                    probeTarget != null ? CollectionsKt.listOf(probeTarget) : CollectionsKt.emptyList())) {
                // Each check runs on its own daemon thread, so a hanging connect cannot keep the
                // process alive; results collect in round.
                Thread thread = new Thread(new ProbeRunnable(tcp, target, timeoutMs, round, probeTarget, proveTls),
                        "vpnapp-reach");
                thread.setDaemon(true);
                thread.start();
            }
            // Logged when several nodes exist but none of their configs yields an address, so the
            // round runs without reach data.
            if (nodes.size() >= 2 && distinctTargets.isEmpty()) {
                JournalLog.log("reach: адреса нод в конфиге не найдены — круг без проверки", "warn");
            }
            boolean believed;
            if (reachOn) {
                // Waits for the verdict on the first node in the order before deciding anything.
                round.awaitOpen((Target) targets.get(((Number) CollectionsKt.first(order)).intValue()));
                Collection verdicts = round.states.values();
                believed = false;
                // The verdicts are trusted only if some target answered OPEN; otherwise a SHUT
                // verdict cannot be told apart from a network that blocks every check, and all
                // nodes are tried in order.
                for (Object verdict : verdicts) {
                    if ((ReachState) verdict == ReachState.OPEN) {
                        believed = true;
                        break;
                    }
                }
                TunnelNode firstNode = (TunnelNode) nodes.get(((Number) CollectionsKt.first(order)).intValue());
                String description = round.describe(new NodeView(nodes, targets));
                // "rotated" is 1 when the round started past node 0.
                String belief = believed ? "" : " · никто не ответил — круг как обычно";
                String firstTag = firstNode.tag;
                String firstLap = firstNode.lap;
                String lap = firstLap.length() == 0 ? "-" : firstLap;
                int rotated = start != 0 ? 1 : 0;
                JournalLog.log(description + belief + " · круг: повод=" + reason + " первая=" + firstTag + "/" + lap
                        + " поворот=" + rotated, "info");
            } else {
                believed = false;
            }
            // queue holds the round order; SHUT nodes move to parked and are tried only after
            // every other node.
            IndexedDeque queue = new IndexedDeque(order);
            // nodes whose reach verdict is SHUT wait until the queue is drained
            IndexedDeque parked = new IndexedDeque();
            // Holds targets already taken from parked, so among parked nodes sharing one address
            // only the first is tried and the rest are counted as skipped.
            HashSet attempted = new HashSet<>();
            ArrayList skipped = new ArrayList<>();
            int probed = 0;
            int cfgFaults = 0;
            int coreFails = 0;
            // Each pass picks one node, starts it and probes it; the loop also ends when the
            // session goes stale, and then logs the interruption below.
            while (!isCycleStale(this, session)) {
                Integer next;
                while (true) {
                    // With the queue drained, parked nodes are drawn in order; a node without a
                    // target is always tried, and one whose address was already tried is recorded
                    // in skipped.
                    if (queue.isEmpty()) {
                        next = null;
                        while (!parked.isEmpty()) {
                            int parkedIndex = ((Number) parked.removeFirst()).intValue();
                            Target target = (Target) targets.get(parkedIndex);
                            // add returns false when the target is already in the set, which is
                            // what skips the duplicate.
                            if (target == null || attempted.add(target)) {
                                next = parkedIndex;
                                break;
                            }
                            skipped.add(Integer.valueOf(parkedIndex));
                        }
                        break;
                    }
                    int queuedIndex = ((Number) queue.removeFirst()).intValue();
                    Target target = (Target) targets.get(queuedIndex);
                    if (target != null) {
                        ReachState verdict;
                        // Without a believed round every verdict is treated as absent, so nothing
                        // is parked.
                        if (believed) {
                            verdict = (ReachState) round.states.get(target);
                        } else {
                            verdict = null;
                        }
                        // A SHUT node goes to parked and the next queued node is examined.
                        if (verdict == ReachState.SHUT) {
                            parked.addLast(queuedIndex);
                            continue;
                        }
                    }
                    next = queuedIndex;
                    break;
                }
                if (next == null) {
                    // The whole round failed; nodeIndex returns to this round's start, and
                    // retryLater does not advance it, so the next round keeps the same rotation.
                    nodeIndex = start;
                    Boolean tlsVerdict = round.verdict;
                    if (tlsVerdict != null) {
                        TunnelUtil.reachTlsVerdict = tlsVerdict;
                        TunnelUtil.reachTlsVerdictAt = SystemClock.elapsedRealtime();
                    }
                    // The config counts as rejected only if every attempt was a core_cfg_ start
                    // failure: 3 such failures out of 3 attempts gives config_rejected; 2 such
                    // failures plus 1 failed probe gives all_nodes_failed.
                    boolean configRejected = cfgFaults > 0 && cfgFaults >= probed;
                    String code = configRejected ? "config_rejected" : "all_nodes_failed";
                    JournalLog.log(code + " nodes=" + nodes.size() + " cfg_faults=" + cfgFaults
                            + (skipped.isEmpty() ? "" : Format.withTwoLabels(probed, skipped.size(), " tried=", " skipped="))
                            + (lastCoreError.length() == 0 ? "" : " core=".concat(lastCoreError)) + " "
                            + TunnelUtil.buildStatusSummary(appContext()), "error");
                    // Both outcomes retry with back-off; only the code and message differ.
                    retryLater(code, configRejected
                            ? "Ядро отвергло настройки подключения"
                            : "Ни один узел не ответил");
                    return;
                }
                int index = next;
                // Recorded before the start so a stale exit or a crash still knows which node was
                // in use.
                nodeIndex = index;
                TunnelNode node = (TunnelNode) nodes.get(index);
                // Counted before the engine is created, so start failures also count.
                attemptCount++;
                TunnelStep coreUp = TunnelStep.CORE_UP;
                publishState(this, connecting, coreUp, "core_up", null, node, 0L, 232);
                Context context = appContext();
                CoreService started;
                try {
                    // A missing engine factory or an exception while creating the engine both end
                    // in engine_missing.
                    CoreEngineFactory factory = TunnelUtil.loadEngineFactory();
                    if (factory != null) {
                        Context applicationContext = context.getApplicationContext();
                        started = new CoreService(Objects.requireNonNull(applicationContext.getApplicationContext()));
                        // Marks the engine session open, so teardown ends it.
                        TunnelUtil.engineSession = factory;
                    } else {
                        started = null;
                    }
                } catch (Throwable error) {
                    JournalLog.logThrowable("engine create failed", error);
                    started = null;
                }
                // No engine can be built, so the session ends rather than retrying.
                if (started == null) {
                    failConnection("engine_missing", "В этой сборке нет движка туннеля", false);
                    return;
                }
                engine = started;
                // The IPv6 address is passed only while the config enables IPv6; every node shares
                // the same adapter fd, MTU, addresses, DNS and core log setting.
                TunnelUtil startResult = started.start(new TunnelStartRequest(tunnelFd, node.coreConfigJson, node.tag,
                        cfg.mtu, cfg.ipv4, cfg.ipv6Enabled ? cfg.ipv6 : null, cfg.dns, cfg.coreDebugLog,
                        Objects.requireNonNull(appContext().getApplicationContext())));
                // A failed start is recorded as the latest failure, the engine is stopped and the
                // loop goes to the next node without marking a cooldown or touching the coreFails
                // streak.
                if (startResult instanceof Failed) {
                    Failed failure = (Failed) startResult;
                    JournalLog.log("core_start_fail node=" + node.tag + node.describeDetails() + " code=" + failure.code,
                            "error");
                    String failedTag = node.tag;
                    String failureCode = failure.code;
                    probed++;
                    String failedNet = node.net;
                    TunnelUtil.nodeTag = failedTag;
                    TunnelUtil.nodeNet = failedNet;
                    TunnelUtil.triedNodes = probed;
                    TunnelUtil.coreAlive = Boolean.FALSE;
                    TunnelUtil.tunnelOk = null;
                    TunnelUtil.probeCode = failureCode;
                    TunnelUtil.probeVerdict = "core_fail";
                    // The engine's own error text is preferred; the failure code is used when the
                    // engine left it empty.
                    lastCoreError = started.lastError;
                    if (lastCoreError.length() == 0) {
                        lastCoreError = failure.code;
                    }
                    int httpStatus = started.httpStatusCode;
                    if (lastCoreError.length() != 0) {
                        TunnelUtil.coreCode = lastCoreError;
                        // An HTTP status outside 100..599 is stored as 0, e.g. -1 or 700 become 0
                        // and 403 stays.
                        if (100 > httpStatus || httpStatus >= 600) {
                            httpStatus = 0;
                        }
                        TunnelUtil.coreHttpStatus = httpStatus;
                    }
                    // Only core_cfg_ failures count towards the config_rejected decision at the
                    // end of the round.
                    if (failure.code.startsWith("core_cfg_")) {
                        cfgFaults++;
                    }
                    publishState(this, connecting, coreUp, "core_start_fail", failure.code, node, 0L, 224);
                    stopEngine(started, "start_failed");
                    engine = null;
                    // Points past the failed node, so a round ended by a stale exit resumes after
                    // it.
                    nodeIndex = index + 1;
                    continue;
                }
                // A stop or a new session may arrive while the engine starts; the engine is
                // stopped with "superseded" when the supervisor is still running and
                // "stopped_before_probe" otherwise.
                if (isCycleStale(this, session)) {
                    stopEngine(started, this.running ? "superseded" : "stopped_before_probe");
                    engine = null;
                    logCycleInterrupted(probed, nodes.size());
                    return;
                }
                TunnelStep verifying = TunnelStep.VERIFYING;
                publishState(this, connecting, verifying, "verifying", null, node, 0L, 232);
                // Verification probe through the engine's SOCKS port, 10 s timeout; the
                // GuardCheck lets the probe give up early when the session goes stale.
                ProbeResult probe = probeWithWakeLock(started.socksPort, 10000L, started.socksUser, started.socksPass,
                        new GuardCheck(this, session, 2));
                if (isCycleStale(this, session)) {
                    stopEngine(started, this.running ? "superseded" : "stopped_while_probing");
                    engine = null;
                    logCycleInterrupted(probed, nodes.size());
                    return;
                }
                // The phone slept through the probe: the node is not blamed, probe once more.
                if (probe.isRetryable()) {
                    JournalLog.log("node_probe_slept node=" + node.tag + node.describeDetails() + " " + probe.code
                            + " slept_ms=" + probe.sleptMs + " из " + probe.elapsedMs
                            + "ms — телефон спал посреди пробы, ноду не виним, проверяем ещё раз", "info");
                    // One repeat only; if that probe is also retryable it is judged like any other
                    // result.
                    probe = probeWithWakeLock(started.socksPort, 10000L, started.socksUser, started.socksPass,
                            new GuardCheck(this, session, 3));
                    if (isCycleStale(this, session)) {
                        stopEngine(started, this.running ? "superseded" : "stopped_while_probing");
                        engine = null;
                        logCycleInterrupted(probed, nodes.size());
                        return;
                    }
                }
                String probedTag = node.getTag();
                // The attempt number passed on is the running count of attempts in this round,
                // including start failures.
                probed++;
                TunnelUtil.recordProbeResult(probedTag, probe, probed, node.net);
                if (probe.byName) {
                    JournalLog.log("probe: закреплённый адрес  молчит, имя probe.service.example ответило — цель переехала",
                            "warn");
                }
                if (TunnelRunTracker.seriesId.length() > 0) {
                    TunnelRunTracker.nodes++;
                }
                // A verified node is remembered as this network's route, its cooldown entry is
                // cleared, and onConnected takes over; the cycle ends here.
                if (probe.isOk()) {
                    JournalLog.log("connect_verified node=" + node.getTag() + node.describeDetails() + " "
                            + probe.elapsedMs + "ms tries=" + probe.attempts + probe.toLogSuffix()
                            + (probe.fallbackUsed ? " (запасная цель)" : ""), "info");
                    // The first configured node's tag goes along with the verified tag.
                    TunnelUtil.rememberNodeRoute(appContext(), networkKey, node.getTag(),
                            ((TunnelNode) CollectionsKt.first(nodes)).getTag());
                    DedupCache verifiedCache = DedupCache.INSTANCE;
                    String verifiedTag = node.getTag();
                    synchronized (verifiedCache) {
                        DedupCache.CACHE.remove(DedupCache.key(networkKey, verifiedTag));
                    }
                    onConnected(node);
                    return;
                }
                // Logs are flushed before the core's and bridge's running state is read, so the
                // failure log line has the newest core output.
                started.flushLogs();
                JSONObject xrayState = XrayBridge.callCore("getXrayState", null, true).data;
                boolean coreRunning = xrayState != null ? xrayState.optBoolean("running", false) : false;
                TunNative tunNative = TunNative.INSTANCE;
                boolean bridgeRunning;
                if (tunNative.isLoaded()) {
                    try {
                        bridgeRunning = tunNative.nativeIsRunning();
                    } catch (Throwable error) {
                        JournalLog.logThrowable("tun bridge: опрос состояния сорвался", error);
                        bridgeRunning = false;
                    }
                } else {
                    bridgeRunning = false;
                }
                // The core counts as alive only when both the core and the native tun bridge
                // report running.
                TunnelUtil.coreAlive = coreRunning && bridgeRunning;
                String coreError = started.lastError;
                int httpStatus = started.httpStatusCode;
                // The nested check repeats the outer one; a non-empty core error is stored with
                // its HTTP status clamped like the start-failure path.
                if (coreError.length() > 0) {
                    if (coreError.length() != 0) {
                        TunnelUtil.coreCode = coreError;
                        TunnelUtil.coreHttpStatus = 100 <= httpStatus && httpStatus < 600 ? httpStatus : 0;
                    }
                    lastCoreError = coreError;
                }
                Boolean tlsVerdict = round.verdict;
                if (tlsVerdict != null) {
                    TunnelUtil.reachTlsVerdict = tlsVerdict;
                    TunnelUtil.reachTlsVerdictAt = SystemClock.elapsedRealtime();
                }
                String reachNote;
                // The TCP reach verdict of this node's address goes into the fail line: "wait"
                // when its check has not finished, nothing when reach was off or the node had no
                // address.
                if (reachOn) {
                    Target target = (Target) targets.get(index);
                    if (target != null) {
                        ReachState verdict = (ReachState) round.states.get(target);
                        if (verdict == null) {
                            reachNote = "wait";
                        } else {
                            switch (verdict) {
                                case OPEN:
                                    reachNote = "open";
                                    break;
                                case SHUT:
                                    reachNote = "shut";
                                    break;
                                case UNKNOWN:
                                    reachNote = "unknown";
                                    break;
                                default:
                                    throw new NoWhenBranchMatchedException();
                            }
                        }
                    } else {
                        reachNote = null;
                    }
                } else {
                    reachNote = null;
                }
                String coreSource = started.lastErrorSource;
                long sleptMs = probe.sleptMs;
                JournalLog.log("node_probe_fail node=" + node.getTag() + node.describeDetails() + " " + probe.code + " "
                        + probe.elapsedMs + "ms tries=" + probe.attempts + probe.toLogSuffix()
                        + (reachNote == null ? "" : " tcp=".concat(reachNote))
                        + (sleptMs >= 1000L ? " slept_ms=" + sleptMs : "")
                        + (coreError.length() == 0 ? "" : " core=".concat(coreError))
                        + (coreError.length() == 0 || coreSource.length() == 0 ? "" : " core_src=".concat(coreSource))
                        + (coreError.length() == 0 || httpStatus <= 0 ? "" : Format.prefixed(httpStatus, " http_status=")),
                        "info");
                // Mask 224 keeps the node and puts the probe code in the message field.
                publishState(this, connecting, verifying, "node_probe_fail", probe.code, node, 0L, 224);
                stopEngine(started, "probe_failed");
                engine = null;
                ProbeVerdict coreFail = ProbeVerdict.CORE_FAIL;
                // A CORE_FAIL verdict means the probe did not reach the core's entrance, so the
                // node is not blamed and gets no cooldown.
                if (probe.verdict != coreFail) {
                    DedupCache.INSTANCE.remember(SystemClock.elapsedRealtime(), networkKey, node.getTag());
                }
                nodeIndex = index + 1;
                // Consecutive CORE_FAIL verdicts count towards aborting the round; any other
                // failure resets the streak below.
                if (probe.verdict == coreFail) {
                    coreFails++;
                    // After two CORE_FAIL verdicts in a row with untried nodes left, the round is
                    // abandoned as core_unreachable; with nothing left the loop runs out and
                    // reports all_nodes_failed.
                    if (coreFails >= 2) {
                        boolean nodesLeft;
                        // Parked nodes count as left if they have no target or their target was
                        // not tried yet, matching the skip rule above.
                        if (!queue.isEmpty()) {
                            nodesLeft = true;
                        } else {
                            nodesLeft = false;
                            for (Object item : parked) {
                                Target target = (Target) targets.get(((Number) item).intValue());
                                if (target == null || !attempted.contains(target)) {
                                    nodesLeft = true;
                                    break;
                                }
                            }
                        }
                        if (nodesLeft) {
                            JournalLog.log("core_unreachable: проба не дошла до входа ядра " + coreFails
                                    + " раза подряд (" + probe.code + "), круг обрываем на " + probed + " из "
                                    + nodes.size() + " " + TunnelUtil.buildStatusSummary(appContext()), "error");
                            retryLater("core_unreachable", "Ядро не отвечает — перезапускаем");
                            return;
                        }
                    }
                    continue;
                }
                // A probe that reached the core breaks the CORE_FAIL streak; start failures skip
                // this line and leave it intact.
                coreFails = 0;
            }
            // Reached only when the session went stale between nodes.
            logCycleInterrupted(probed, nodes.size());
            return;
        }
        // Ends the session when there is no config or some node has no core.
        failConnection("no_config", "Настройки подключения не найдены", false);
    }

    /**
     * Tears down everything, publishes ERROR and stores the stop. With keepAlive false, running
     * and the stored desired flag are cleared and the main thread is told of the failure code;
     * with true the supervisor stays running.
     */
    public final void failConnection(String code, String message, boolean keepAlive) {
        JournalLog.log("fail code=" + code + " keep_alive=" + (keepAlive ? 1 : 0) + " attempt=" + connectAttempts
                + " auto_cycles=" + autoCycles + " " + TunnelUtil.buildStatusSummary(appContext()) + ": " + message,
                "error");
        teardown(code);
        publishState(this, ConnState.ERROR, null, code, message, null, 0L, 242);
        TunnelUtil.storeStop(appContext(), code, message);
        TunnelRunTracker.endSeries(appContext(), "failed", code);
        // Every call in this class passes false, so these failures always end the session.
        if (!keepAlive) {
            running = false;
            TunnelUtil.storeDesired(appContext(), false);
            TalrovoVpnService service = this.vpnService;
            // The service is notified on its main handler, not on the worker.
            service.mainHandler.post(new CallbackTask(2, code, service));
        }
    }

    public final Context appContext() {
        return vpnService.getApplicationContext();
    }

    /** Runs a supervisor task; an escaping error is logged and the session is failed with supervisor_error. */
    public final void runGuarded(Function0 task) {
        try {
            task.invoke();
        } catch (Throwable error) {
            // Names the first stack frame inside the app's own package, e.g. " at
            // ConnectionSupervisor.connectCycle:412", so the log points at supervisor code rather
            // than library frames.
            StackTraceElement[] stackTrace = error.getStackTrace();
            StackTraceElement frame = null;
            for (StackTraceElement element : stackTrace) {
                if (element.getClassName().startsWith("ru.talrovo.")) {
                    frame = element;
                    break;
                }
            }
            String where;
            if (frame == null) {
                where = "";
            } else {
                where = " at " + StringsKt.substringAfterLast(frame.getClassName(), '.', frame.getClassName()) + "."
                        + frame.getMethodName() + ":" + frame.getLineNumber();
            }
            JournalLog.logThrowable("supervisor crashed".concat(where), error);
            // The node and pending switch are cleared so the ERROR status carries no node.
            currentNode = null;
            pendingSwitch = null;
            // Errors while reporting are swallowed, so a broken status path cannot escape the
            // handler and kill the worker thread.
            try {
                publishState(this, ConnState.ERROR, null, "supervisor_error", "Внутренняя ошибка службы", null, 0L, 242);
                TunnelUtil.storeStop(appContext(), "supervisor_error", "Внутренняя ошибка службы");
                TunnelRunTracker.endSeries(appContext(), "failed", "supervisor_error");
            } catch (Throwable ignored) {
            }
        }
    }

    // ---------------------------------------------------------------- health & stall

    public final void verifyHealthThroughTunnel() {
        // Only a running, connected session is checked; ticks left over from an older state do
        // nothing.
        if (!this.running || this.state != ConnState.CONNECTED) {
            return;
        }
        long dueMs = healthDueMs;
        // A tick running 30 s or more after healthDueMs is logged, which shows the device slept
        // past the schedule.
        if (dueMs > 0L) {
            long lateMs = SystemClock.elapsedRealtime() - dueMs;
            if (lateMs >= 30000L) {
                JournalLog.log("health late " + lateMs / 1000 + "s (телефон спал — Doze/батарея)", "info");
            }
        }
        // Liveness is read only when an engine exists; null liveness leads to the crash path with
        // kind core_crash.
        CoreService current = engine;
        TunnelLiveness liveness;
        if (current != null) {
            current.flushLogs();
            JSONObject xrayState = XrayBridge.callCore("getXrayState", null, true).data;
            boolean coreRunning = xrayState != null ? xrayState.optBoolean("running", false) : false;
            TunNative tunNative = TunNative.INSTANCE;
            boolean bridgeRunning;
            if (tunNative.isLoaded()) {
                try {
                    bridgeRunning = tunNative.nativeIsRunning();
                } catch (Throwable error) {
                    JournalLog.logThrowable("tun bridge: опрос состояния сорвался", error);
                    bridgeRunning = false;
                }
            } else {
                bridgeRunning = false;
            }
            liveness = new TunnelLiveness(coreRunning, bridgeRunning);
        } else {
            liveness = null;
        }
        // The tunnel is probed only when the core and the bridge both run; otherwise the crash
        // path below runs.
        if (current != null && liveness != null && liveness.coreAlive && liveness.bridgeAlive) {
            TunnelUtil.coreAlive = Boolean.TRUE;
            int session = generation.get();
            long probeStartMs = SystemClock.elapsedRealtime();
            // 9.5 s probe through the engine's SOCKS port, with a one-time repeat when the device
            // slept through it.
            ProbeResult probe = probeWithWakeLock(current.socksPort, 9500L, current.socksUser, current.socksPass,
                    new GuardCheck(this, session, 0));
            if (isHealthStale(this, session)) {
                return;
            }
            // The phone slept through the probe: not counted, probe once more.
            if (probe.isRetryable()) {
                long secondMs = 1000;
                JournalLog.log("health: проба проспала " + probe.sleptMs / secondMs + " с из "
                        + probe.elapsedMs / secondMs + " (" + probe.code
                        + ") — не считаем, проверяем ещё раз", "info");
                probeStartMs = SystemClock.elapsedRealtime();
                probe = probeWithWakeLock(current.socksPort, 9500L, current.socksUser, current.socksPass,
                        new GuardCheck(this, session, 1));
                if (isHealthStale(this, session)) {
                    return;
                }
            }
            // Traffic deltas since the previous tick; without a session snapshot the deltas stay
            // null and the baseline is left unchanged.
            TunnelStats stats = current.currentSession();
            Long rxDelta;
            if (stats != null) {
                rxDelta = stats.rxBytes - this.lastRxBytes;
            } else {
                rxDelta = null;
            }
            Long txDelta;
            if (stats != null) {
                txDelta = stats.txBytes - lastTxBytes;
            } else {
                txDelta = null;
            }
            if (stats != null) {
                this.lastRxBytes = stats.rxBytes;
                lastTxBytes = stats.txBytes;
            }
            TunnelStatus currentStatus = TunnelStateHolder.state;
            // Attributed to the node in the published status, always as attempt 1.
            TunnelUtil.recordProbeResult(currentStatus.nodeTag, probe, 1, currentStatus.nodeNet);
            if (probe.byName) {
                JournalLog.log("probe: закреплённый адрес  молчит, имя probe.service.example ответило — цель переехала",
                        "warn");
            }
            String coreError = current.lastError;
            int httpStatus = current.httpStatusCode;
            if (coreError.length() != 0) {
                TunnelUtil.coreCode = coreError;
                TunnelUtil.coreHttpStatus = 100 > httpStatus || httpStatus >= 600 ? 0 : httpStatus;
            }
            long upSeconds = (SystemClock.elapsedRealtime() - this.connectedAtMs) / 1000;
            if (probe.isOk()) {
                StartState counters = this.counters;
                int failures = this.healthFailures;
                HealthTick tick;
                synchronized (counters) {
                    counters.count++;
                    long nowMs = ((Number) counters.owner.invoke()).longValue();
                    long lastLogMs = counters.startedAtMs;
                    // A healthy tick is logged only after failures, on the first tick when
                    // startedAtMs is negative, or once 1800000 ms (30 min) have passed; quiet
                    // ticks are only counted.
                    if (failures <= 0 && lastLogMs >= 0L && nowMs - lastLogMs < 1800000L) {
                        tick = null;
                    } else {
                        // The logged line carries how many ticks were folded into it, and the
                        // counter restarts.
                        tick = new HealthTick(counters.count, failures > 0);
                        counters.startedAtMs = nowMs;
                        counters.count = 0;
                    }
                }
                if (tick != null) {
                    String line;
                    if (tick.afterFailures) {
                        line = "health ok after " + this.healthFailures + " fail(s) " + probe.elapsedMs + "ms up_s="
                                + upSeconds + " " + NetworkMonitor.describeNetwork(appContext());
                    } else {
                        line = "health ok " + probe.elapsedMs + "ms up_s=" + upSeconds + " ticks=" + tick.ticks + " "
                                + NetworkMonitor.describeNetwork(appContext());
                    }
                    JournalLog.log(line, "info");
                }
                // Success closes any failure run and stall episode and schedules the next regular
                // tick.
                this.healthFailures = 0;
                healthFailStartMs = 0L;
                silentSeen = false;
                this.stallDetected = false;
                lastHealthyAtMs = SystemClock.elapsedRealtime();
                scheduleHealthCheck(this);
                return;
            }
            // The first failure of a run records when it started, taken from the last probe
            // actually sent.
            if (++this.healthFailures == 1) {
                healthFailStartMs = probeStartMs;
                silentSeen = false;
            }
            // The stall flag is consumed by this tick; if set, the run is marked silent.
            boolean wasStall = this.stallDetected;
            this.stallDetected = false;
            if (wasStall) {
                silentSeen = true;
            }
            TunnelNode node = currentNode;
            String variant;
            if (node == null || (variant = node.variant) == null) {
                variant = "";
            }
            boolean xhttp = variant.startsWith("xhttp");
            int failThreshold;
            // A stall-triggered failure reconnects at once, except on xhttp variants; any other
            // failure needs two in a row.
            if (wasStall && !xhttp) {
                failThreshold = 1;
            } else {
                failThreshold = 2;
            }
            String coreErrorNow = current.lastError;
            String traffic;
            if (rxDelta != null && txDelta != null) {
                traffic = " rx+=" + rxDelta + " tx+=" + txDelta;
            } else {
                traffic = "";
            }
            String stallNote;
            if (wasStall) {
                WindowState detector = stallMonitor;
                stallNote = " повод=stall ушло=" + detector.sentDelta + " вернулось=" + detector.receivedDelta;
            } else {
                stallNote = "";
            }
            JournalLog.log("health fail " + probe.code + " (" + this.healthFailures + "/" + failThreshold + ") up_s="
                    + upSeconds + probe.toLogSuffix() + traffic + stallNote + " "
                    + NetworkMonitor.describeNetwork(appContext())
                    + (coreErrorNow.length() == 0 ? "" : " core=".concat(coreErrorNow)), "info");
            // Below the threshold a quick recheck is posted: 2500 ms for xhttp variants, 5000 ms
            // otherwise, replacing the regular tick.
            if (this.healthFailures < failThreshold) {
                long delayMs;
                if (xhttp) {
                    delayMs = 2500L;
                } else {
                    delayMs = 5000L;
                }
                Object token = healthToken;
                cancelCallbacks(token);
                healthDueMs = SystemClock.elapsedRealtime() + delayMs;
                postDelayed(token, delayMs, new TunnelTask(this, 2));
                return;
            }
            // The threshold was reached; the counters are reset before the reconnect.
            this.healthFailures = 0;
            // The reason reflects a stall seen during the run; the cause is tunnel_silent only for
            // a probe timeout.
            String switchReason = silentSeen ? "tunnel_silent" : "probe_fail";
            String cause = probe.code.equals("probe_timeout") ? "tunnel_silent" : "unknown";
            long failStartMs = healthFailStartMs;
            long since = failStartMs > 0L ? failStartMs : probeStartMs;
            TunnelNode failedNode = currentNode;
            // The offline episode is dated from the run's first failure, or from this probe if no
            // start was recorded.
            if (failedNode != null && pendingSwitch == null) {
                pendingSwitch = new PendingSwitch(failedNode, switchReason, cause, since);
            }
            healthFailStartMs = 0L;
            silentSeen = false;
            TunnelNode markedNode = currentNode;
            // The failed node gets a cooldown on the current network, so the next round tries it
            // last.
            if (markedNode != null) {
                DedupCache.INSTANCE.remember(SystemClock.elapsedRealtime(), TunnelUtil.uplinkType(appContext()),
                        markedNode.tag);
            }
            // The probe code becomes the reconnect reason.
            scheduleReconnect(probe.code, "Соединение потеряно");
            return;
        }
        if (current != null && liveness != null && liveness.coreAlive && liveness.bridgeAlive) {
            return;
        }
        // Crash path: the engine is missing, or its core or bridge has stopped.
        TunnelUtil.coreAlive = Boolean.FALSE;
        String coreError;
        if (current != null) {
            coreError = current.lastError;
        } else {
            coreError = "";
        }
        int httpStatus;
        if (current != null) {
            httpStatus = current.httpStatusCode;
        } else {
            httpStatus = 0;
        }
        if (coreError.length() != 0) {
            TunnelUtil.coreCode = coreError;
            TunnelUtil.coreHttpStatus = 100 > httpStatus || httpStatus >= 600 ? 0 : httpStatus;
        }
        String crashKind;
        // Kind by component: both down gives core_crash, only the core down gives core_crash_core,
        // only the bridge down gives core_crash_bridge, and no engine gives core_crash.
        if (liveness != null) {
            boolean coreUp = liveness.coreAlive;
            if (coreUp && liveness.bridgeAlive) {
                crashKind = "";
            } else if (!coreUp && !liveness.bridgeAlive) {
                crashKind = "core_crash";
            } else if (!coreUp) {
                crashKind = "core_crash_core";
            } else {
                crashKind = "core_crash_bridge";
            }
        } else {
            crashKind = "core_crash";
        }
        long upMs = SystemClock.elapsedRealtime() - this.connectedAtMs;
        int bridgeExitCode;
        // The bridge exit code is read only when the bridge is down and an engine exists; a failed
        // read is logged as 0, which is left out of the line.
        if (liveness != null && !liveness.bridgeAlive && current != null) {
            TunNative tunNative = TunNative.INSTANCE;
            if (tunNative.isLoaded()) {
                try {
                    bridgeExitCode = tunNative.nativeLastExitCode();
                } catch (Throwable ignored) {
                    bridgeExitCode = 0;
                }
            } else {
                bridgeExitCode = 0;
            }
        } else {
            bridgeExitCode = 0;
        }
        JournalLog.log(crashKind + " core_alive=" + boolToFlag(liveness != null ? Boolean.valueOf(liveness.coreAlive) : null)
                + " bridge_alive=" + boolToFlag(liveness != null ? Boolean.valueOf(liveness.bridgeAlive) : null) + " "
                + (bridgeExitCode != 0 ? Format.enclosed(bridgeExitCode, "bridge_rc=", " ") : "") + "up_s="
                + upMs / 1000 + " " + TunnelUtil.buildStatusSummary(appContext())
                + (coreError.length() == 0 ? "" : " core=".concat(coreError)), "error");
        long nowElapsed = SystemClock.elapsedRealtime();
        TunnelNode node = currentNode;
        // A crash opens an offline episode dated now, with reason core_exit and an empty cause.
        if (node != null && pendingSwitch == null) {
            pendingSwitch = new PendingSwitch(node, "core_exit", "", nowElapsed);
        }
        scheduleReconnect(crashKind, "Ядро остановилось");
    }

    /**
     * Logs a round cut short by staleness only while the supervisor is still running, i.e.
     * superseded; a stop stays silent.
     */
    public final void logCycleInterrupted(int probed, int total) {
        if (!running) {
            return;
        }
        JournalLog.log("cycle: круг прерван новой командой на " + probed + " из " + total + " — дальше она", "info");
    }

    // ---------------------------------------------------------------- lifecycle exits

    public final void onConnected(TunnelNode node) {
        // Closes any open run series as connected.
        TunnelRunTracker.endSeries(appContext(), "connected", "connect_verified");
        PendingSwitch pending = pendingSwitch;
        // If an offline episode was pending, one node_switch line reports from/to nodes, variants,
        // reason, cause and how long the tunnel was down.
        if (pending != null) {
            TunnelNode from = pending.from;
            String reason = pending.reason;
            String cause = pending.cause;
            long offlineMs = SystemClock.elapsedRealtime() - pending.sinceMs;
            TunnelConfig cfg = config;
            String loc;
            if (cfg == null || (loc = cfg.locale) == null) {
                loc = "";
            }
            // event label without its trailing whitespace
            int index = 11;
            CharSequence label;
            // Trims trailing whitespace from the label: index 11 is the trailing space, index 10
            // is 'h', so subSequence(0, 11) yields "node_switch".
            while (true) {
                int previous = index - 1;
                if (!CharsKt.isWhitespace("node_switch ".charAt(index))) {
                    index++;
                    label = "node_switch ".subSequence(0, index);
                    break;
                }
                if (previous < 0) {
                    label = "";
                    break;
                }
                index = previous;
            }
            StringBuilder line = new StringBuilder(label.toString());
            ProbeLog.appendField(line, "from", from.tag);
            ProbeLog.appendField(line, "to", node.tag);
            ProbeLog.appendField(line, "from_variant", from.variant);
            ProbeLog.appendField(line, "to_variant", node.variant);
            if (Intrinsics.areEqual(from.net, "cdn")) {
                ProbeLog.appendField(line, "from_net", "cdn");
            }
            if (Intrinsics.areEqual(node.net, "cdn")) {
                ProbeLog.appendField(line, "to_net", "cdn");
            }
            // A reason outside ProbeLog.REASONS is logged as "unknown".
            ProbeLog.appendField(line, "reason", !ProbeLog.REASONS.contains(reason) ? "unknown" : reason);
            ProbeLog.appendField(line, "cause", cause);
            // Clamped at 0, so a start time ahead of now never logs a negative duration.
            ProbeLog.appendField(line, "offline_ms", String.valueOf(Math.max(0L, offlineMs)));
            ProbeLog.appendField(line, "loc", loc);
            JournalLog.log(line.toString(), "info");
        }
        TunnelStats stats = null;
        // A verified connect clears every failure, back-off and storm counter, so the next problem
        // starts fresh.
        pendingSwitch = null;
        currentNode = node;
        healthFailStartMs = 0L;
        netFailStartMs = 0L;
        silentSeen = false;
        autoCycles = 0;
        reconnectStep = 0;
        healthFailures = 0;
        connectAttempts = 0;
        stormStopped = false;
        connectedAtMs = SystemClock.elapsedRealtime();
        StartState counters = this.counters;
        // Restarts health-log throttling, so the first healthy tick after a connect is counted
        // rather than logged.
        synchronized (counters) {
            counters.startedAtMs = ((Number) counters.owner.invoke()).longValue();
            counters.count = 0;
        }
        CoreService current = engine;
        if (current != null) {
            stats = current.currentSession();
        }
        // The traffic baseline starts at the connect; without a snapshot it starts at 0.
        this.lastRxBytes = stats != null ? stats.rxBytes : 0L;
        lastTxBytes = stats != null ? stats.txBytes : 0L;
        // Mask 106 clears step, message and retry but keeps the node and the core name.
        publishState(this, ConnState.CONNECTED, null, "connect_verified", null, node, 0L, 106);
        scheduleHealthCheck(this);
        Object token = connectToken;
        cancelCallbacks(token);
        WindowState detector = stallMonitor;
        // Stall history from any earlier session is dropped so it cannot trigger a stall now.
        detector.samples.clear();
        detector.sentDelta = 0L;
        detector.receivedDelta = 0L;
        stallDetected = false;
        lastHealthyAtMs = SystemClock.elapsedRealtime();
        // Starts the 5 s stall poll under connectToken; scheduleReconnect and teardown stop it by
        // that token.
        postDelayed(token, 5000L, new TunnelTask(this, 5));
    }

    /**
     * Runs the task on the worker thread through TunnelRunnable; with no token, cancelCallbacks
     * of a specific token never removes it.
     */
    public final void publish(Function0 task) {
        TunnelRunnable runnable = new TunnelRunnable(this, task, 1);
        handler.post(runnable);
    }

    /** Schedules a task under a token, so it can be cancelled with {@link #cancelCallbacks}. */
    public final void postDelayed(Object token, long delayMs, Function0 task) {
        TunnelRunnable runnable = new TunnelRunnable(this, task, 0);
        // postAtTime uses the uptime clock, which pauses in deep sleep, so the delay counts only
        // awake time.
        long atMs = SystemClock.uptimeMillis() + delayMs;
        handler.postAtTime(runnable, token, atMs);
    }

    /**
     * Used when connecting fails before a session exists. Like scheduleReconnect it checks the
     * storm limit, counts the cycle only with a usable uplink and backs off along
     * RECONNECT_DELAYS_SEC, but it keeps nodeIndex and attemptCount.
     */
    public final void retryLater(String reason, String message) {
        // Eight counted cycles stop the session instead of retrying.
        if (this.autoCycles >= 8) {
            stopStorm(reason);
            return;
        }
        String uplink = TunnelUtil.uplinkState(appContext());
        // The uplink is read for the log and tested again by isUplinkUsable.
        boolean usable = isUplinkUsable();
        if (usable) {
            this.autoCycles++;
        }
        int step = this.reconnectStep;
        int[] delays = RECONNECT_DELAYS_SEC;
        int delayIndex = step < delays.length ? step : delays.length - 1;
        this.reconnectStep = step + 1;
        long delayMs = 1000L * delays[delayIndex];
        int cycles = this.autoCycles;
        // The log explains whether this cycle counted, e.g. uncounted with uplink=none, or counted
        // although the system marks the network unvalidated.
        String skipNote = !usable ? ", не в счёт: uplink=".concat(uplink)
                : uplink.equals("unvalidated")
                ? ", в счёт: система сеть не подтвердила, но интернет доказан"
                : "";
        JournalLog.log("retry in " + delayMs + "ms after " + reason + " (auto-cycle " + cycles + "/8" + skipNote + ") "
                + NetworkMonitor.describeNetwork(appContext()), "info");
        // Same mask 208 as scheduleReconnect: the retry delay is shown and no node.
        publishState(this, ConnState.CONNECTING, TunnelStep.CORE_UP, reason, message, null, delayMs, 208);
        Object token = reconnectToken;
        cancelCallbacks(token);
        // Replaces any pending reconnect, so only the latest retry fires.
        postDelayed(token, delayMs, new StopTask(this, reason, 1));
    }

    /** Compares the tx/rx growth over a 15 s window; much sent with little received counts as a stall. */
    public final void checkStall() {
        ConnState connected = ConnState.CONNECTED;
        if (running && state == connected) {
            CoreService current = engine;
            if (current != null) {
                long nowMs = SystemClock.uptimeMillis();
                TunnelStats stats = current.currentSession();
                if (stats != null) {
                    WindowState detector = stallMonitor;
                    long rxBytes = stats.rxBytes;
                    long txBytes = stats.txBytes;
                    IndexedDeque samples = detector.samples;
                    Object last;
                    if (samples.isEmpty()) {
                        last = null;
                    } else {
                        Object[] elements = samples.elements;
                        int head = samples.head;
                        last = elements[samples.wrapIndex(samples.getSize() - 1 + head)];
                    }
                    long[] lastSample = (long[]) last;
                    // Samples are {uptime ms, rx, tx}; when either counter or the clock goes
                    // backwards the history is dropped and the window starts over.
                    if (lastSample != null
                            && (rxBytes < lastSample[1] || txBytes < lastSample[2] || nowMs < lastSample[0])) {
                        samples.clear();
                    }
                    samples.addLast(new long[]{nowMs, rxBytes, txBytes});
                    // Drops the oldest sample while the next one is also at least 15 s old, so the
                    // head becomes the newest sample at least 15 s back and the window just covers
                    // 15 s.
                    while (samples.count >= 2 && nowMs - ((long[]) samples.get(1))[0] >= 15000L) {
                        samples.removeFirst();
                    }
                    if (samples.isEmpty()) {
                        throw new NoSuchElementException("ArrayDeque is empty.");
                    }
                    // Growth across the window is measured from the head sample; both deltas are
                    // kept for the health fail log.
                    long[] firstSample = (long[]) samples.elements[samples.head];
                    long sent = txBytes - firstSample[2];
                    detector.sentDelta = sent;
                    long received = detector.receivedDelta = rxBytes - firstSample[1];
                    // Stall when the window spans 15 s, at least 1500 bytes went out and less than
                    // max(1000, sent/4) came back, at most once per 30 s. Example: 8000 sent with
                    // 1500 received fails the limit of 2000; 2000 sent with 900 received fails the
                    // limit of 1000.
                    if (nowMs - firstSample[0] >= 15000L && sent >= 1500L && received < Math.max(1000L, sent / 4L)
                            && nowMs - lastStallKickMs >= 30000L) {
                        lastStallKickMs = nowMs;
                        stallDetected = true;
                        // The pending health tick is cancelled and a check runs at once with the
                        // stall flag set.
                        cancelCallbacks(healthToken);
                        verifyHealthThroughTunnel();
                    }
                }
                // Polling continues only if the session is still connected on the same engine; a
                // reconnect started by that check publishes CONNECTING and so ends the poll.
                if (running && state == connected && engine == current) {
                    postDelayed(connectToken, 5000L, new TunnelTask(this, 8));
                }
            }
        }
    }

    /**
     * Ends the session after the storm limit: stops running, clears the desired flag, tears down
     * and publishes ERROR with the storm flag set (mask 178).
     */
    public final void stopStorm(String reason) {
        JournalLog.log("reconnect storm stopped after " + this.autoCycles + " cycles (" + reason + ")", "info");
        TunnelConfig cfg = config;
        List nodes;
        int total;
        if (cfg != null && (nodes = cfg.nodes) != null) {
            total = nodes.size();
        } else {
            total = 0;
        }
        int cycles = this.autoCycles;
        TunnelUtil.totalNodes = total;
        TunnelUtil.cycles = cycles;
        // Marked before teardown so any status published in between already shows the storm stop.
        stormStopped = true;
        running = false;
        TunnelUtil.storeDesired(appContext(), false);
        teardown("storm");
        publishState(this, ConnState.ERROR, null, "reconnect_storm_stopped", "Не удалось восстановить соединение",
                null, 0L, 178);
        TunnelUtil.storeStop(appContext(), "reconnect_storm_stopped", "Не удалось восстановить соединение");
        TunnelRunTracker.endSeries(appContext(), "storm_stopped", reason);
    }

    /**
     * Releases session resources in order: pending timers, node and episode state, the engine, the
     * engine session, then the adapter. Safe to call when nothing is up, since each step checks
     * its own state.
     */
    public final void teardown(String reason) {
        // Health, stall and network timers are cancelled so none fires against a torn-down
        // session.
        cancelCallbacks(healthToken);
        cancelCallbacks(connectToken);
        cancelCallbacks(networkToken);
        currentNode = null;
        pendingSwitch = null;
        healthFailStartMs = 0L;
        netFailStartMs = 0L;
        silentSeen = false;
        TunnelUtil.coreAlive = null;
        CoreService runningEngine = engine;
        if (runningEngine != null) {
            stopEngine(runningEngine, reason);
        }
        engine = null;
        Context context = appContext();
        // The engine session is ended only if one exists; failure is logged and teardown goes on.
        if (TunnelUtil.engineSession != null) {
            try {
                Context applicationContext = context.getApplicationContext();
                CoreEngineFactory.endSession(applicationContext);
            } catch (Throwable error) {
                JournalLog.logThrowable("engine session end failed", error);
            }
            TunnelUtil.engineSession = null;
        }
        // The adapter is closed only if this supervisor opened it; tunFd is reset either way.
        if (tunUp) {
            this.vpnService.closeTunnel(reason);
            tunUp = false;
        }
        tunFd = 0;
    }

    /** Re-verifies the tunnel after a network change; the second failure in a row reconnects. */
    public final void verifyNetwork() {
        if (running && this.state == ConnState.CONNECTED) {
            CoreService current = engine;
            if (current != null) {
                int session = generation.get();
                long probeStartMs = SystemClock.elapsedRealtime();
                ProbeResult probe = probeWithWakeLock(current.socksPort, 9500L, current.socksUser, current.socksPass,
                        new GuardCheck(this, session, 4));
                // The result is used only while the same session is still running.
                if (running && generation.get() == session) {
                    TunnelStatus currentStatus = TunnelStateHolder.state;
                    TunnelUtil.recordProbeResult(currentStatus.nodeTag, probe, 1, currentStatus.nodeNet);
                    if (probe.byName) {
                        JournalLog.log("probe: закреплённый адрес  молчит, имя probe.service.example ответило — цель переехала",
                                "warn");
                    }
                    boolean ok = probe.isOk();
                    String empty = "";
                    if (ok) {
                        JournalLog.log("network verify ok " + probe.elapsedMs + "ms"
                                + (netFailCount > 0 ? " (со второй проверки)" : empty), "info");
                        netFailCount = 0;
                        netFailStartMs = 0L;
                        // A good probe after a network change restarts the uptime and closes any
                        // failure run.
                        connectedAtMs = SystemClock.elapsedRealtime();
                        healthFailures = 0;
                        healthFailStartMs = 0L;
                        silentSeen = false;
                        scheduleHealthCheck(this);
                        return;
                    }
                    // A second non-retryable failure in a row reconnects and opens a net_change
                    // episode unless one is already pending.
                    if (!probe.isRetryable() && netFailCount != 0) {
                        netFailCount = 0;
                        JournalLog.log("network verify fail " + probe.code + probe.toLogSuffix()
                                + " — второй раз подряд, переподключаемся", "info");
                        String cause = probe.code.equals("probe_timeout") ? "tunnel_silent" : "unknown";
                        long failStartMs = netFailStartMs;
                        long since = failStartMs > 0L ? failStartMs : probeStartMs;
                        TunnelNode node = currentNode;
                        if (node != null && pendingSwitch == null) {
                            pendingSwitch = new PendingSwitch(node, "net_change", cause, since);
                        }
                        netFailStartMs = 0L;
                        scheduleReconnect("net_change_".concat(probe.code), "Сеть сменилась, восстанавливаем");
                        return;
                    }
                    // Only non-retryable failures count and record when the failure began; a probe
                    // the device slept through is simply repeated.
                    if (!probe.isRetryable()) {
                        netFailCount++;
                        netFailStartMs = probeStartMs;
                    }
                    JournalLog.log("network verify fail " + probe.code + probe.toLogSuffix()
                            + (probe.isRetryable() ? " slept_ms=" + probe.sleptMs : empty)
                            + " — перепроверим через 3 с", "info");
                    Object token = networkToken;
                    cancelCallbacks(token);
                    // Re-verifies after 3 s under networkToken, replacing any pending network
                    // check.
                    postDelayed(token, 3000L, new TunnelTask(this, 6));
                }
            }
        }
    }
}
