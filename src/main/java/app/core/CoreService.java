/*
 * Starts and stops a proxy core from libXray together with a native tun bridge, and drains both
 * programs' log files into the journal. start runs in stages. It checks the native library and the
 * core, stops any leftover run, and takes two loopback ports. It rotates the log files and
 * rewrites the JSON config's inbounds, then picks a DNS server and runs the core. Last it starts
 * the tun bridge with generated YAML that points at the socks port. Any failed stage calls stop
 * and returns a Failed. stop snapshots stats into the shared state, tears everything down, and
 * then flushes logs. flushLogs runs after each start stage and on stop, and updates the error
 * fields, the static log tracker and the service monitor.
 */
package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import app.bridge.BridgeResult;
import app.concurrent.SerialExecutor;
import app.config.InboundConfig;
import app.device.DeviceInfoSupplier;
import app.display.Format;
import app.holder.CallbackRef;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;
import app.tunnel.EmptyTag;
import app.tunnel.Failed;
import app.tunnel.JournalLog;
import app.tunnel.TunnelStartRequest;
import app.tunnel.TunnelStats;
import app.tunnel.TunnelUtil;

import libXray.LibXray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.talrovo.app.core.TunNative;
import kotlin.text.StringsKt;
import kotlin.text.Charsets;

/**
 * Instances hold one session's ports, credentials and last error. The static trackers and bridges
 * are process-wide and shared by every instance.
 */
public final class CoreService {

    public static final XrayBridge dialer = new XrayBridge();

    /**
     * Every read or change of this tracker happens while synchronized on it. flushLogs feeds it,
     * and start clears its recentKinds.
     */
    public static final SessionLogTracker logBuffer = new SessionLogTracker(new DeviceInfoSupplier(10));

    /**
     * Registered with LibXray at most once per process, guarded by XrayBridge.ready, and passed to
     * setDNS on every start.
     */
    public static final XrayBridge dialerController = new XrayBridge();

    /**
     * These three dialer fields are reset to false and zero on each start once the config is
     * accepted.
     */
    public static volatile boolean dialerPending;

    public static volatile long dialerTimestamp;

    public static volatile int dialerCount;

    public final Context context;

    public final CoreState state;

    /**
     * Set by start only after the config is accepted, and zeroed by stop.
     */
    public volatile int socksPort;

    /**
     * Stays 0 when the config has no http-in inbound, even though a port was reserved for it.
     */
    public volatile int httpPort;

    /**
     * Taken from the first account of the socks-in inbound. Both this and socksPass are empty when
     * no account is present.
     */
    public volatile String socksUser = "";

    public volatile String socksPass = "";

    /**
     * Error kind code from the last flushLogs that classified a line, or from a failed runXray.
     * Cleared to empty at start.
     */
    public volatile String lastError = "";

    /**
     * Non-zero only when lastError is core_net_http_status and a number could be parsed from the
     * line.
     */
    public volatile int httpStatusCode;

    /**
     * "dns" or "dial", set by flushLogs. A runXray failure sets it to empty.
     */
    public volatile String lastErrorSource = "";

    public CoreService(Context context) {
        this.context = context;
        this.state = new CoreState();
    }

    /**
     * If stop left a snapshot in state.callbackRef, that snapshot is returned; otherwise live
     * stats are read. callbackRef is read again after readStats so a stop that ran during that
     * call still wins. start sets callbackRef back to null once the core is confirmed running.
     */
    public final TunnelStats currentSession() {
        CoreState holder = this.state;
        CallbackRef ref = holder.callbackRef;
        if (ref != null) {
            return (TunnelStats) ref.callback;
        }
        TunnelStats fresh = TunBridgeUtil.readStats();
        CallbackRef refAgain = holder.callbackRef;
        return refAgain != null ? (TunnelStats) refAgain.callback : fresh;
    }

    /**
     * Runs in four phases: classify recent log lines, emit any due summaries, read new service
     * lines from the core log, then emit the monitor's reports. Journal writes always happen
     * outside the synchronized blocks.
     */
    public final void flushLogs() {
        List list;
        try {
            AppPaths paths = AppPaths.instance;
            Context ctx = this.context;
            ArrayList list1 = new ArrayList();
            list = list1;
            // Lines from the core log and then the hev log go into one list, so the classification
            // below sees core lines first.
            AppPaths.collectTail(AppPaths.xrayLog(ctx), "xray", list1);
            AppPaths.collectTail(AppPaths.hevLog(ctx), "hev", list1);
            // Only the last 60 lines are kept. For example, 75 collected lines become subList(15,
            // 75).
            if (list1.size() > 60) {
                list = list1.subList(list1.size() - 60, list1.size());
            }
        } catch (Throwable th) {
            JournalLog.logThrowable("core log: выемка сорвалась", th);
            return;
        }
        // These three values track the most recent classified line; each later classified line
        // overwrites them, except for the case in the rule below.
        String source = "";
        String fromSub = "";
        int status = 0;
        Iterator iterator = list.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            String line = (String) iterator.next();
            String kind = LogLineParser.kindOf(line);
            if (kind != null) {
                // An HTTP status code is not overwritten by the EOF / outbound errors that follow it
                if (!source.equals("core_net_http_status") || (!kind.equals("core_net_eof") && !kind.equals("core_net_outbound"))) {
                    // The status is parsed from the lowercased line. An unparseable status, or any
                    // other kind, leaves status at 0.
                    if (kind.equals("core_net_http_status")) {
                        Integer parsed;
                        if (line.length() == 0) {
                            parsed = null;
                        } else {
                            String lowerStatus = line.toLowerCase(Locale.ROOT);
                            parsed = LogLineParser.httpStatus(lowerStatus);
                        }
                        status = parsed != null ? parsed : 0;
                    } else {
                        status = 0;
                    }
                    // A line mentioning app/dns counts as a DNS failure; everything else counts as
                    // a dial failure.
                    fromSub = StringsKt.contains(line, "app/dns", false) ? "dns" : "dial";
                    source = kind;
                }
            }

            SessionLogTracker tracker = logBuffer;
            AppPaths paths = AppPaths.instance;
            String lowerLine = line.toLowerCase(Locale.ROOT);
            // Severity comes from bracket tags, with error checked before warn and warn before
            // debug. A line carrying both [error] and [warning] is therefore "error".
            String lkind = "info";
            if (StringsKt.contains(lowerLine, "[error]", false) || StringsKt.contains(lowerLine, "[panic]", false) || StringsKt.contains(lowerLine, "[fatal]", false) || StringsKt.contains(lowerLine, "hev: [e]", false)) {
                lkind = "error";
            } else if (StringsKt.contains(lowerLine, "[warning]", false) || StringsKt.contains(lowerLine, "[warn]", false) || StringsKt.contains(lowerLine, "hev: [w]", false)) {
                lkind = "warn";
            } else if (StringsKt.contains(lowerLine, "[debug]", false) || StringsKt.contains(lowerLine, "hev: [d]", false)) {
                lkind = "debug";
            }
            LogEntry logEntry = null;
            synchronized (tracker) {
                // Lines matching STARTED_PATTERN, and hev warnings about the nofile limit, are
                // dropped before any tracker state changes.
                if (!SessionLogTracker.STARTED_PATTERN.containsMatchIn(line)) {
                    String lowerKill = line.toLowerCase(Locale.ROOT);
                    if (!(StringsKt.contains(lowerKill, "hev: [w]", false) && StringsKt.contains(lowerKill, "set limit nofile", false))) {
                        String lowerDeprecatedCheck = line.toLowerCase(Locale.ROOT);
                        String deprecatedKey;
                        if (StringsKt.contains(lowerDeprecatedCheck, "deprecated", false)) {
                            // The dedup key is the text after the first "] " that
                            // StringUtil.indexOf finds, trimmed and cut to 160 characters. For
                            // example, "[Warning] x is deprecated" gives "x is deprecated".
                            int closeIdx = StringsKt.indexOf(line, "] ", 0, false);
                            String statusBase = closeIdx >= 0 ? line.substring(closeIdx + 2) : line;
                            deprecatedKey = StringsKt.take(StringsKt.trim(statusBase).toString(), 160);
                        } else {
                            deprecatedKey = null;
                        }
                        // Each deprecation notice is reported only once
                        if (deprecatedKey == null || tracker.extraKinds.add(deprecatedKey)) {
                            boolean isErrorOrWarn = lkind.equals("error") || lkind.equals("warn");
                            String lowerHevCheck = line.toLowerCase(Locale.ROOT);
                            // Non-fatal hev error lines go to tracker.onLogLine, whose result
                            // alone decides whether anything is written right away.
                            if (isErrorOrWarn && StringsKt.contains(lowerHevCheck, "hev: [e]", false) && !StringsKt.contains(lowerHevCheck, "panic", false) && !StringsKt.contains(lowerHevCheck, "fatal", false)) {
                                logEntry = tracker.onLogLine(line);
                            } else {
                                // Other error and warn lines are written at once, prefixed with
                                // their code when one was found. Classified info or debug lines go
                                // to onCodeLine. Unclassified info or debug lines produce nothing.
                                boolean device = isErrorOrWarn;
                                if (device && kind != null) {
                                    logEntry = new LogEntry("core code=" + kind + ": " + line, lkind);
                                } else if (device) {
                                    logEntry = new LogEntry("core: ".concat(line), lkind);
                                } else if (kind != null) {
                                    logEntry = tracker.onCodeLine(kind);
                                }
                            }
                        }
                    }
                }
            }

            if (logEntry != null) {
                JournalLog.log(logEntry.text, logEntry.level);
            }
        }

        // The error fields change only when some line was classified, so a quiet flush keeps the
        // previous error.
        if (source.length() > 0) {
            this.lastError = source;
            this.httpStatusCode = status;
            this.lastErrorSource = fromSub;
        }

        SessionLogTracker tracker = logBuffer;
        ArrayList<LogEntry> logsToEmit;
        synchronized (tracker) {
            // The error summary is due when enough time has passed since the anchor. The anchor is
            // lastNewKindTime, or errorWindowStart if it is negative. The window is 60 s while
            // kindWindowStart is set and under 5 minutes old, otherwise 30 minutes. For example,
            // kindWindowStart 2 minutes ago and anchor 70 s ago gives a flush.
            long now = ((Number) tracker.clock.invoke()).longValue();
            ArrayList<LogEntry> flushed = new ArrayList<>(2);
            int total = tracker.authErrors + tracker.handshakeErrors + tracker.otherErrors;
            if (total > 0) {
                long window = (tracker.kindWindowStart < 0 || now - tracker.kindWindowStart >= 300000) ? 1800000 : 60000;
                long anchor = tracker.lastNewKindTime >= 0 ? tracker.lastNewKindTime : tracker.errorWindowStart;
                if (now - anchor >= window) {
                    flushed.add(tracker.flushErrorSummary(now));
                }
            }
            // The per-code summary comes out once its window has been open for 30 minutes.
            if (!tracker.codeCounts.isEmpty() && tracker.codeWindowStart >= 0 && now - tracker.codeWindowStart >= 1800000) {
                flushed.add(tracker.flushCodeSummary(now));
            }
            logsToEmit = flushed;
        }

        for (LogEntry logEntry : logsToEmit) {
            JournalLog.log(logEntry.text, logEntry.level);
        }

        AppPaths paths = AppPaths.instance;
        Context context = this.context;
        // Each complete line read from the core log below is offered to this executor.
        SerialExecutor executor = new SerialExecutor(3);
        File file = AppPaths.xrayLog(context);
        // Becomes true only when a read dropped data because of the 1 MiB cap.
        boolean trimmedRead = false;
        if (file.exists()) {
            try {
                // Reads only the complete lines appended since the stored offset, at most the last 1 MiB
                readTail:
                {
                    // The offset is stored under its own key. If it is missing, the read starts at
                    // the current size, so nothing is read. If the stored offset is past the end,
                    // the file shrank and reading restarts at 0: for example, stored 5000 with
                    // size 3000 reads from 0.
                    long size = file.length();
                    HashMap offsets = AppPaths.offsets;
                    Long storedValue = (Long) offsets.get("routes:xray-error.log");
                    long stored = storedValue != null ? storedValue : size;
                    long offset = stored > size ? 0 : stored;
                    // With no new bytes the block exits before the put, so the stored offset is
                    // left as it was.
                    if (size == offset) {
                        break readTail;
                    }

                    boolean trimmed = false;
                    // For example, size 3 MiB with offset 0 moves offset to 2 MiB and marks the
                    // read as trimmed.
                    if (size - offset > 1048576) {
                        offset = size - 1048576;
                        trimmed = true;
                    }

                    int length = (int) (size - offset);
                    byte[] bytes = new byte[length];
                    try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r")) {
                        randomAccessFile.seek(offset);
                        randomAccessFile.readFully(bytes);
                    }

                    int beginPos = 0;
                    // After a trimmed seek the first line is probably cut, so bytes up to and
                    // including the first newline are skipped. If there is no newline at all,
                    // everything is skipped.
                    if (trimmed) {
                        int cutPos = -1;
                        for (int d = 0; d < length; ++d) {
                            if ('\n' == bytes[d]) {
                                cutPos = d;
                                break;
                            }
                        }
                        beginPos = cutPos < 0 ? length : cutPos + 1;
                    }

                    // Bytes after the last newline form an unfinished line, which is left for the
                    // next call.
                    int endPos = -1;
                    for (int d = length - 1; d >= beginPos; --d) {
                        if (bytes[d] == '\n') {
                            endPos = d;
                            break;
                        }
                    }
                    // With no complete line, the offset moves only past the skipped bytes, so the
                    // partial line is read again next time. Without a trim the offset stays put.
                    if (endPos < beginPos) {
                        offset += beginPos;
                    } else {
                        int segStart = beginPos, segEnd;
                        // Lines are split on '\n' and decoded as UTF-8; empty lines are not
                        // offered.
                        for (segEnd = beginPos; segEnd <= endPos; ++segEnd) {
                            if (bytes[segEnd] == '\n') {
                                if (segEnd > segStart) {
                                    executor.offer(new String(bytes, segStart, segEnd - segStart, Charsets.UTF_8));
                                }
                                segStart = segEnd + 1;
                            }
                        }
                        // The offset moves just past the last newline. For example, offset 100
                        // with endPos 49 becomes 150.
                        offset += (long) endPos + 1;
                    }
                    offsets.put("routes:xray-error.log", offset);
                    trimmedRead = trimmed;
                }
            } catch (Throwable error) {
                JournalLog.logThrowable("core log: выемка сводки по сервисам сорвалась", error);
            }
        }

        // Tells the monitor that some lines between flushes were skipped.
        if (trimmedRead) {
            ServiceMonitor monitorRef = ServiceMonitorHolder.monitor;
            synchronized (monitorRef) {
                monitorRef.partial = true;
            }
        }
        ArrayList<LogEntry> reports;
        ServiceMonitor monitor = ServiceMonitorHolder.monitor;
        synchronized (monitor) {
            // Queued reports are taken and the queue is cleared under the monitor's lock; they are
            // logged after the lock is released.
            ArrayList pending = monitor.pendingServices;
            reports = new ArrayList<>(pending);
            pending.clear();
            // A negative windowStart means no window is open. While one is open, a report is built
            // at once if any active service is not suppressed; otherwise it waits until the window
            // is 30 minutes old.
            if (monitor.windowStart >= 0) {
                long now = ((Number) monitor.clock.invoke()).longValue();
                ArrayList<String> active = monitor.activeServices();
                boolean hasUnsuppressed = false;
                for (String service : active) {
                    if (!monitor.suppressed.contains(service)) {
                        hasUnsuppressed = true;
                        break;
                    }
                }
                if (hasUnsuppressed) {
                    reports.add(monitor.buildReport(now, ""));
                } else if (now - monitor.windowStart >= 1800000) {
                    reports.add(monitor.buildReport(now, ""));
                }
            }
        }

        for (LogEntry report : reports) {
            JournalLog.log(report.text, report.level);
        }
    }

    /**
     * The core writes its error log to the same file that flushLogs reads. The access log is off,
     * and DNS logging follows the debug flag. For example, with false the result is loglevel info,
     * access none, error set to that path, maskAddress half, dnsLog false.
     */
    public final JSONObject buildLogConfig(boolean coreDebugLog) throws JSONException {
        JSONObject put = new JSONObject().put("loglevel", coreDebugLog ? "debug" : "info").put("access", "none");
        AppPaths paths = AppPaths.instance;
        Context context = this.context;
        return put.put("error", AppPaths.xrayLog(context).getAbsolutePath()).put("maskAddress", "half").put("dnsLog", coreDebugLog);
    }

    /**
     * The stats snapshot is stored first so currentSession still returns final numbers after the
     * bridge is gone. Each teardown step has its own try, so one failure does not skip the rest.
     * Logs are flushed before the ports are zeroed so the last lines of the run are captured.
     */
    public final void stop(String reason) {
        TunnelStats snapshot = TunBridgeUtil.readStats();
        this.state.callbackRef = new CallbackRef(snapshot);
        try {
            TunBridgeUtil.logStop(reason, snapshot);
        } catch (Throwable th) {
            JournalLog.logThrowable("core: остановка моста сорвалась", th);
        }
        try {
            XrayBridge.stopCore();
        } catch (Throwable th) {
            JournalLog.logThrowable("core: остановка ядра сорвалась", th);
        }
        try {
            LibXray.resetDNS();
        } catch (Throwable th) {
            JournalLog.logThrowable("core: resetDNS отказал", th);
        }
        flushLogs();
        this.socksPort = 0;
        this.httpPort = 0;
    }

    /**
     * Returns a Failed with a code and message at the first failing stage, or EmptyTag.INSTANCE
     * once the core and the bridge are both up. Unexpected throwables propagate unchecked through
     * rethrow.
     */
    public final TunnelUtil start(TunnelStartRequest request) {
        try {
            Set levels = TunBridgeUtil.LEVELS;
            TunNative tun = TunNative.INSTANCE;
            if (!tun.isLoaded()) {
                return new Failed("tun_bridge_missing", "libproxiom_tun.so не загрузилась");
            }
            // A null version is treated as the core not answering at all.
            String coreVersion = XrayBridge.getVersion();
            if (coreVersion == null) {
                return new Failed("core_missing", "ядро не отвечает");
            }

            // A run is leftover if the core reports running, or if only the native bridge is still
            // running; either case is stopped before ports are taken.
            CoreAnswer answer = XrayBridge.callCore("getXrayState", null, true);
            boolean isRunning = false;
            if (answer.data != null) {
                isRunning = answer.data.optBoolean("running", false);
            }

            if (!isRunning) {
                boolean native_running = false;
                if (tun.isLoaded()) {
                    try {
                        native_running = tun.nativeIsRunning();
                    } catch (Throwable th) {
                        JournalLog.logThrowable("tun bridge: опрос состояния сорвался", th);
                    }
                }
                if (native_running) {
                    JournalLog.log("core: прошлый запуск не погашен — гасим перед стартом", "info");
                    stop("restart");
                }
            } else {
                JournalLog.log("core: прошлый запуск не погашен — гасим перед стартом", "info");
                stop("restart");
            }
            // Two free loopback ports: socks first, http second
            Pair ports;
            Throwable portException = null;
            try {
                InetAddress addr = InetAddress.getByName("127.0.0.1");
                // Both sockets are bound at the same time so the OS hands out two different ports.
                // Both are closed when the try blocks end, before the core binds them.
                try (ServerSocket sock1 = new ServerSocket(0, 1, addr)) {
                    try (ServerSocket sock2 = new ServerSocket(0, 1, addr)) {
                        ports = new Pair(sock1.getLocalPort(), sock2.getLocalPort());
                    }
                }
            } catch (Throwable th) {
                Throwable t = th;
                portException = t;
                ports = null;
            }

            if (portException != null) {
                Throwable e = portException;
                JournalLog.logThrowable("core: порты не выделились", e);
                ports = null;
            }

            if (ports == null) {
                return new Failed("core_port_denied", "ОС не выдала свободные порты на петле");
            }
            AppPaths paths = AppPaths.instance;
            // A file over 256 KiB is renamed to a ".1" backup, replacing any older backup. The
            // recorded offset is the length after the rename; File.length gives 0 for a file that
            // no longer exists.
            File[] logFiles = {AppPaths.xrayLog(this.context), AppPaths.hevLog(this.context), new File(AppPaths.notesDir(this.context), "talrovo-notes.log")};

            HashMap offsets = AppPaths.offsets;
            for (File file : logFiles) {
                try {
                    if (file.exists() && file.length() > 262144) {
                        File bakFile = new File(file.getParentFile(), file.getName() + ".1");
                        if (bakFile.exists()) {
                            bakFile.delete();
                        }
                        file.renameTo(bakFile);
                    }
                    offsets.put(file.getName(), (long) file.length());
                } catch (Throwable th) {
                    JournalLog.logThrowable("core log: подготовка " + file.getName() + " сорвалась", th);
                }
            }
            // The service scan in flushLogs starts from the core log's length at this point, so
            // lines from earlier runs are never reported.
            offsets.put("routes:xray-error.log", (long) AppPaths.xrayLog(this.context).length());
            this.lastError = "";
            this.httpStatusCode = 0;
            this.lastErrorSource = "";
            SessionLogTracker bufTracker = logBuffer;
            synchronized (bufTracker) {
                bufTracker.recentKinds.clear();
            }

            ServiceMonitor monitor = ServiceMonitorHolder.monitor;
            // Any non-null ipv6 value in the request marks IPv6 as blocked for the monitor.
            boolean v6Blocked = request.ipv6 != null;
            synchronized (monitor) {
                monitor.v6Blocked = v6Blocked;
            }

            String originalJson = request.coreConfigJson;
            int socksPort = ((Number) ports.getFirst()).intValue();
            int httpPort = ((Number) ports.getSecond()).intValue();
            boolean coreDebugLog = request.coreDebugLog;

            String sUser = "";
            String sPass = "";
            InboundConfig config = null;
            Throwable parseException = null;

            // Only inbounds tagged socks-in and http-in are changed: they get the reserved ports.
            // If a tag appears twice, each copy gets the port, and the last socks-in with an
            // account sets the credentials.
            try {
                JSONObject root = new JSONObject(originalJson);
                JSONArray inboundsArr = root.optJSONArray("inbounds");
                boolean hasSocks = false;
                boolean hasHttp = false;

                if (inboundsArr != null) {
                    for (int i = 0; i < inboundsArr.length(); i++) {
                        JSONObject inbound = inboundsArr.optJSONObject(i);
                        if (inbound == null) continue;

                        String tag = inbound.optString("tag");
                        if (Intrinsics.areEqual(tag, "socks-in")) {
                            hasSocks = true;
                            inbound.put("port", socksPort);

                            JSONObject settings = inbound.optJSONObject("settings");
                            JSONObject account = null;
                            if (settings != null) {
                                JSONArray accounts = settings.optJSONArray("accounts");
                                if (accounts != null) {
                                    account = accounts.optJSONObject(0);
                                }
                            }
                            // optString gives "" for a missing key, so an account without user or
                            // pass yields empty credentials.
                            if (account != null) {
                                String user = account.optString("user");
                                sUser = user;
                                String pass = account.optString("pass");
                                sPass = pass;
                            }
                        } else if (Intrinsics.areEqual(tag, "http-in")) {
                            hasHttp = true;
                            inbound.put("port", httpPort);
                        }
                    }
                }

                // Without socks-in, config stays null and start returns core_config_invalid. A
                // missing http-in is only logged, and httpEnabled becomes false.
                if (!hasSocks) {
                    JournalLog.log("core_config_invalid: во входах нет socks-in", "info");
                } else {
                    if (!hasHttp) {
                        JournalLog.log("core: входа http-in нет — проба Dart работать не будет", "info");
                    }
                    // Any log section in the incoming config is replaced, so the core always
                    // writes where flushLogs reads.
                    root.put("log", this.buildLogConfig(coreDebugLog));
                    String modifiedStr = root.toString();
                    config = new InboundConfig(Objects.requireNonNull(modifiedStr), sUser, sPass, hasHttp);
                }
            } catch (Throwable th) {
                parseException = th;
            }

            // A JSON parse error ends in the same Failed as a missing socks-in, with the same
            // message.
            if (parseException != null) {
                Throwable e = parseException;
                JournalLog.logThrowable("core_config_invalid: конфиг не разобрался", e);
                config = null;
            }

            if (config == null) {
                return new Failed("core_config_invalid", "в конфиге нет входа socks-in");
            }

            this.socksPort = ((Number) ports.getFirst()).intValue();
            // The http port is published only when an http-in inbound existed.
            this.httpPort = config.httpEnabled ? ((Number) ports.getSecond()).intValue() : 0;
            this.socksUser = (String) config.user;
            this.socksPass = (String) config.pass;
            dialerPending = false;
            dialerTimestamp = 0L;
            dialerCount = 0;
            // ready is set only after a successful registration, so a failed registration is tried
            // again on the next start.
            if (!XrayBridge.ready) {
                try {
                    LibXray.registerDialerController(dialerController);
                    XrayBridge.ready = true;
                    JournalLog.log("core: контроллер диалера зарегистрирован", "info");
                } catch (Throwable th) {
                    JournalLog.logThrowable("core: регистрация диалера сорвалась", th);
                }
            }

            // With no probeHandler this is only logged, and start carries on.
            if (TunnelUtil.probeHandler == null) {
                JournalLog.log("core: защищать сокеты некому — служба не привязана", "info");
            }

            // First IPv4 DNS server of a non-VPN network with internet, else the fallback
            String dnsServer = "8.8.8.8:53";
            Throwable dnsException = null;
            try {
                ConnectivityManager cm = this.context.getSystemService(ConnectivityManager.class);
                if (cm != null) {
                    Network[] networks = cm.getAllNetworks();

                    String result = null;
                    for (Network net : networks) {
                        NetworkCapabilities caps = cm.getNetworkCapabilities(net);
                        // In Android's NetworkCapabilities, transport 4 is VPN and capability 12
                        // is internet, so the tunnel's own network is never used as a DNS source.
                        if (caps != null && !caps.hasTransport(4) && caps.hasCapability(12)) {
                            LinkProperties props = cm.getLinkProperties(net);
                            if (props != null) {
                                Iterator<InetAddress> dnsIter = props.getDnsServers().iterator();
                                while (true) {
                                    if (!dnsIter.hasNext()) {
                                        break;
                                    }
                                    InetAddress dns = dnsIter.next();
                                    if (dns instanceof Inet4Address) {
                                        Inet4Address dns4 = (Inet4Address) dns;
                                        String hostAddress = dns4.getHostAddress();
                                        if (hostAddress != null) {
                                            result = hostAddress + ":53";
                                            break;
                                        }
                                    }
                                }
                                // The search stops at the first network that gives an IPv4 server,
                                // in the order getAllNetworks returns them.
                                if (result != null) break;
                            }
                        }
                    }

                    if (result != null) {
                        dnsServer = result;
                    } else {
                        dnsServer = "8.8.8.8:53";
                    }
                }
            } catch (Throwable th) {
                dnsException = th;
            }

            if (dnsException != null) {
                Throwable e = dnsException;
                dnsServer = "8.8.8.8:53";
                JournalLog.logThrowable("core: DNS нижней сети не прочитался", e);
            }

            // The fallback note is added whenever the chosen server equals the fallback string,
            // even if the network itself reported that address.
            JournalLog.log("core: резолвер ядра " + dnsServer + (dnsServer.equals("8.8.8.8:53") ? " (запасной: DNS нижней сети не прочитался)" : ""), "info");

            try {
                LibXray.setDNS(dialerController, dnsServer);
            } catch (Throwable th) {
                JournalLog.logThrowable("core: setDNS(" + dnsServer + ") отказал", th);
            }

            CoreAnswer runAnswer = XrayBridge.callCore("runXray", new JSONObject().put("xrayJson", (String) config.config), true);
            String errorMsg = null;
            // An empty error from the core is replaced with a placeholder, so the message is never
            // empty below.
            if (!runAnswer.ok) {
                errorMsg = runAnswer.error;
                if (errorMsg.length() == 0) {
                    errorMsg = "ядро не назвало причину";
                }
            }

            // Logs are flushed before the failure is read; the kind taken from runXray's error
            // then overrides whatever the flush set.
            flushLogs();
            if (errorMsg != null) {
                // Unclassified messages count as config rejections. For example, a message with no
                // known pattern gives core_cfg_rejected.
                String kind = LogLineParser.kindOf(errorMsg);
                if (kind == null) {
                    kind = "core_cfg_rejected";
                }

                this.lastError = kind;
                this.lastErrorSource = "";
                int statusOrZero = 0;
                if (kind.equals("core_net_http_status")) {
                    String lowercase = errorMsg.length() == 0 ? null : errorMsg;
                    if (lowercase != null) {
                        lowercase = errorMsg.toLowerCase(Locale.ROOT);
                    }
                    Integer statusVal = lowercase != null ? LogLineParser.httpStatus(lowercase) : null;
                    if (statusVal != null) {
                        statusOrZero = statusVal;
                    }
                }
                this.httpStatusCode = statusOrZero;
                AppPaths.instance.appendNote(this.context, "runXray: ".concat(errorMsg));
                JournalLog.log("core_start_fail node=" + request.nodeTag + " code=" + kind, "error");
                // stop flushes logs again, and a classified line in that flush replaces the kind
                // stored just above. The returned Failed still carries this kind.
                this.stop("start_failed");
                return new Failed(kind, errorMsg);
            } else {
                // A second state check catches a core that accepted the config but is not running.
                CoreAnswer stateAnswer = XrayBridge.callCore("getXrayState", null, true);
                boolean stillRunning = false;
                if (stateAnswer.data != null) {
                    stillRunning = stateAnswer.data.optBoolean("running", false);
                }

                if (!stillRunning) {
                    JournalLog.log("core_start_fail node=" + request.nodeTag + " ядро не считает себя живым", "error");
                    AppPaths.instance.appendNote(this.context, "ядро не считает себя живым сразу после старта");
                    this.stop("not_running");
                    return new Failed("core_start_fail", "ядро не поднялось");
                } else {
                    // Clearing the snapshot makes currentSession read live stats for the new
                    // session.
                    this.state.callbackRef = null;
                    Set bridgeLevels = TunBridgeUtil.LEVELS;
                    int tunFd = request.tunFd;
                    int port = ((Number) ports.getFirst()).intValue();
                    String tagUser = (String) config.user;
                    String tagPass = (String) config.pass;
                    int mtu = request.mtu;
                    File logFile = AppPaths.hevLog(this.context);
                    String tunLevel = "warn";
                    if (request.coreDebugLog) {
                        tunLevel = "debug";
                    }

                    BridgeResult bridgeResult;
                    TunNative tunBridge = TunNative.INSTANCE;
                    // Checks run in order: library loaded, descriptor not negative, port 1..65535,
                    // MTU 1280..8500. For example, MTU 1500 passes and 9000 fails with
                    // tun_bridge_mtu.
                    if (!tunBridge.isLoaded()) {
                        bridgeResult = new FailedResult("tun_bridge_missing", "libproxiom_tun.so не загрузилась");
                    } else if (tunFd < 0) {
                        bridgeResult = new FailedResult("tun_bridge_fd", Format.prefixed(tunFd, "дескриптор туннеля "));
                    } else if (1 > port || port >= 65536) {
                        bridgeResult = new FailedResult("tun_bridge_no_socks", Format.enclosed(port, "ядро не назвало порт socks5 (", ")"));
                    } else if (1280 > mtu || mtu >= 8501) {
                        bridgeResult = new FailedResult("tun_bridge_mtu", Format.enclosed(mtu, "MTU ", " вне 1280..8500"));
                    } else {
                        // Any level not in LEVELS falls back to warn.
                        String selectedLevel = tunLevel;
                        if (!TunBridgeUtil.LEVELS.contains(tunLevel)) {
                            selectedLevel = "warn";
                        }

                        String logPath = logFile.getAbsolutePath();
                        StringBuilder yamlConfig = new StringBuilder();
                        yamlConfig.append("tunnel:\n");
                        yamlConfig.append("  mtu: ");
                        yamlConfig.append(mtu);
                        yamlConfig.append("\n");
                        yamlConfig.append("socks5:\n");
                        yamlConfig.append("  address: 127.0.0.1\n");
                        yamlConfig.append("  port: ");
                        yamlConfig.append(port);
                        yamlConfig.append("\n");
                        yamlConfig.append("  udp: 'udp'\n");

                        // Credentials are written only when both are non-empty, escaped inside
                        // single quotes.
                        if (tagUser.length() > 0 && tagPass.length() > 0) {
                            yamlConfig.append("  username: '").append(StringsKt.replace(tagUser, "\'", "\'\'", false)).append("'\n");
                            yamlConfig.append("  password: '").append(StringsKt.replace(tagPass, "\'", "\'\'", false)).append("'\n");
                        }

                        yamlConfig.append("misc:\n");
                        yamlConfig.append("  read-write-timeout: 300000\n");
                        yamlConfig.append("  log-level: ");
                        yamlConfig.append(selectedLevel);
                        yamlConfig.append("\n");
                        if (logPath != null) {
                            yamlConfig.append("  log-file: '").append(StringsKt.replace(logPath, "\'", "\'\'", false)).append("'\n");
                        }
                        String yamlStr = yamlConfig.toString();

                        int rc = -1;
                        Throwable startException = null;
                        try {
                            // rc 0 means the bridge started. Any other code is turned into a
                            // failure code by bridgeErrorName.
                            rc = tunBridge.nativeStart(tunFd, yamlStr);
                        } catch (Throwable th) {
                            startException = th;
                        }

                        if (startException != null) {
                            Throwable t = startException;
                            JournalLog.logThrowable("tun bridge: вызов старта сорвался", t);
                            bridgeResult = new FailedResult("tun_bridge_link", t.getClass().getSimpleName());
                        } else if (rc != 0) {
                            JournalLog.log("tun bridge: старт отказал, код " + rc + " (" + TunBridgeUtil.bridgeErrorName(rc) + ")", "info");
                            bridgeResult = new FailedResult(TunBridgeUtil.bridgeErrorName(rc), Format.prefixed(rc, "hev вернул "));
                        } else {
                            bridgeResult = NoopResult.INSTANCE;
                        }
                    }

                    // Bridge logs are flushed before the result is acted on, so start-up errors
                    // reach the journal and the error fields.
                    flushLogs();
                    if (bridgeResult instanceof FailedResult) {
                        FailedResult fail = (FailedResult) bridgeResult;
                        JournalLog.log("tun bridge: старт отказал ".concat(fail.code), "error");
                        AppPaths.instance.appendNote(this.context, "hev start: " + fail.code + " " + fail.message);
                        // A bridge failure also tears down the core that is already running.
                        this.stop("bridge_failed");
                        return new Failed(fail.code, fail.message);
                    } else {
                        Set versionLevels = TunBridgeUtil.LEVELS;
                        String version = null;
                        TunNative tunVersion = TunNative.INSTANCE;
                        if (tunVersion.isLoaded()) {
                            try {
                                version = tunVersion.nativeVersion();
                            } catch (Throwable th) {
                                JournalLog.logThrowable("tun bridge: версия не читается", th);
                            }
                        }

                        // "?" stands in when the library is not loaded or the version call throws.
                        String versionStr = version == null ? "?" : version;
                        // The http value logged is the reserved port, even when httpPort was left
                        // at 0.
                        JournalLog.log("core up: xray=" + coreVersion + " hev=" + versionStr + " node=" + request.nodeTag + " socks=" + ports.getFirst() + " http=" + ports.getSecond() + " mtu=" + request.mtu, "info");
                        return EmptyTag.INSTANCE;
                    }
                }
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Because of erasure the cast to T is unchecked, so any throwable, checked or not, is rethrown
     * unchanged. The RuntimeException return type lets callers write "throw rethrow(th)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

}
