/*
 * Holds shared static state and helpers for the VPN tunnel: one SharedPreferences file stores the
 * desired flag, consent, stop record and config JSON, and the other methods build the status map,
 * text summary and foreground notification, inspect connectivity, and probe whether traffic passes
 * through a local SOCKS5 proxy. recordProbeResult writes probe outcomes into volatile static
 * fields, and buildFactsMap and buildStatusSummary read them later, so those two report whatever
 * the last writers left there. runConnectProbe calls runProbeRound repeatedly; each round races a
 * primary probe against a fallback on a shared pool, and buildAttemptResult condenses the round.
 * socks5Connect, writeHttpGet, readFully and parseHttpResponse are the wire-level helpers. Stored
 * config text is parsed by parseConfig, which clamps its numeric fields.
 */
package app.tunnel;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

import app.consent.ConsentCallback;
import app.reachability.DaemonThreadFactory;
import app.reachability.DispatchFunction;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.Intrinsics;
import notification.NotificationAction;
import notification.NotificationBuilder;
import notification.NotificationUtils;
import notification.NotifierCompat;
import kotlin.Pair;

import ru.talrovo.app.MainActivity;
import ru.talrovo.app.R;
import ru.talrovo.app.core.CoreEngineFactory;
import ru.talrovo.app.vpn.TalrovoVpnService;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;
import kotlin.text.Charsets;
import kotlin.ranges.RangesKt;
import kotlin.text.Regex;
import kotlin.NoWhenBranchMatchedException;

public abstract class TunnelUtil {

    /**
     * Cache that loadEngineFactory fills after a successful lookup; once set, later calls return
     * it without reflection.
     */
    public static volatile CoreEngineFactory engineFactory;
    /** Factory of the engine session the supervisor opened; teardown ends it. */
    public static volatile CoreEngineFactory engineSession;
    /**
     * Set before the first reflective lookup, so a failed lookup is not repeated: while this is
     * true and engineFactory is null, loadEngineFactory returns null at once.
     */
    public static volatile boolean engineLookupDone;
    /**
     * Tri-state where null means unknown. recordProbeResult sets it FALSE on a CORE_FAIL verdict
     * and TRUE on success. buildFactsMap then omits the key, and buildStatusSummary prints "?".
     */
    public static volatile Boolean coreAlive;
    /**
     * Result of the last recorded probe, null until recordProbeResult first runs; reported the
     * same way as coreAlive.
     */
    public static volatile Boolean tunnelOk;
    /**
     * Code of the last recorded probe; it is empty after a successful probe from runConnectProbe,
     * and both builders skip empty strings.
     */
    public static volatile String probeCode = "";
    public static volatile String probeVerdict = "";
    public static volatile String coreCode = "";
    /**
     * Reported only when positive, so 0 means no status is known.
     */
    public static volatile int coreHttpStatus;
    /**
     * buildFactsMap reports nodeNet only when this tag is also non-empty.
     */
    public static volatile String nodeTag = "";
    public static volatile String nodeNet = "";
    public static volatile int triedNodes;
    /**
     * buildStatusSummary prints tried=triedNodes/totalNodes only when this is positive, e.g.
     * tried=2/5, or tried=0/3 before any node was tried.
     */
    public static volatile int totalNodes;
    public static volatile int cycles;
    /** TLS verdict of the reach control target (direct reach) and its elapsedRealtime. */
    public static volatile Boolean reachTlsVerdict;
    /**
     * cachedDirectOkValue treats a verdict as absent once elapsedRealtime has moved more than
     * 300000 ms past this mark.
     */
    public static volatile long reachTlsVerdictAt;
    /**
     * Latches to true after the first disabled-notifications warning and is not reset anywhere
     * here, so postStatusNotification logs that warning at most once per process.
     */
    public static volatile boolean notificationsOffWarned;
    public static volatile DispatchFunction reachability;
    /** VpnService.protect for the core's sockets; set by the service while it lives. */
    public static volatile DispatchFunction probeHandler;
    /** Pending VPN-consent answer and the elapsedRealtime its dialog was launched at. */
    public static ConsentCallback pendingConsent;
    public static long pendingSinceMs;
    public static Regex pattern;
    public static long lastCheckAtMs;
    public static final String[] FATAL_REASONS = {"core_start_fail", "service_killed", "core_config_invalid", "core_crash",
            "all_nodes_failed", "engine_missing", "tun failed",
            "tun bridge: старт отказал", "establish",
            "reconnect storm stopped", "revoked", "supervisor crashed", "startForeground failed"};
    public static final String[] TRANSIENT_REASONS = {"node_probe_fail", "health fail", "network verify fail", "auto reconnect",
            "retry in"};

    // Time the device spent asleep since the given start marks.
    public static final long elapsedSince(long uptimeStart, long elapsedStart) {
        // elapsedRealtime keeps counting during deep sleep and uptimeMillis does not, so the gap
        // between their deltas is the sleep time. For example, 10000 ms elapsed and 7000 ms uptime
        // give 3000 ms; a negative gap is clamped to 0.
        return Math.max(0L, SystemClock.elapsedRealtime() - elapsedStart - (SystemClock.uptimeMillis() - uptimeStart));
    }

    public static void storeDesired(Context ctx, boolean desired) {
        // commit() writes synchronously, so the flag is on disk before the method returns. A
        // failure is logged rather than thrown. readDesired reads the same key and defaults to
        // false.
        try {
            ctx.getApplicationContext()
                    .getSharedPreferences("talrovo.tunnel", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("desired", desired)
                    .commit();
        } catch (Throwable t) {
            JournalLog.logThrowable("store desired write", t);
        }
    }

    public static HashMap buildStatusFields(
            TunnelStatus s,
            Long connectedForMs,
            Long rxBytes,
            Long txBytes,
            Integer proxyPort,
            Map extra,
            String proxyUser,
            String proxyPass) {
        // Builds the status map in a fixed order: the stage text, a coarse failure class (only in
        // the ERROR state), optional numbers and proxy fields that are added only when in range,
        // then the extra entries, then the node fields. Because the node fields come last, they
        // override extras with the same key.
        String code = s.code;
        HashMap map = new HashMap(20);
        String stage;
        // Depends on the ConnState ordinal order: 0 idle, 1 connecting (or preparing while the
        // step is CONSENT), 2 connected, 3 stopping, 4 failed. Reordering the enum would mislabel
        // stages, and a sixth constant would reach the throw below.
        int i = s.stage.ordinal();
        if (i == 0) {
            stage = "idle";
        } else if (i == 1) {
            stage = s.step == TunnelStep.CONSENT ? "preparing" : "connecting";
        } else if (i == 2) {
            stage = "connected";
        } else if (i == 3) {
            stage = "stopping";
        } else if (i == 4) {
            stage = "failed";
        } else {
            throw new NoWhenBranchMatchedException();
        }
        map.put("stage", stage);
        // Map the raw stop detail onto a coarse failure class.
        String failure;
        // Only ERROR yields a failure class. The checks run top to bottom, so exact codes and
        // narrower prefixes win: "core_cfg_x" hits config_rejected before the broader core_ prefix
        // would give core_start_failed, "consent_required" is reported as consent_denied, and any
        // code not listed becomes unknown.
        if (s.stage != ConnState.ERROR) {
            failure = null;
        } else if (Intrinsics.areEqual(code, "consent_required") || Intrinsics.areEqual(code, "consent_denied")) {
            failure = "consent_denied";
        } else if (Intrinsics.areEqual(code, "always_on_foreign")) {
            failure = "always_on_foreign";
        } else if (Intrinsics.areEqual(code, "vpn_revoked")) {
            failure = "revoked";
        } else if (Intrinsics.areEqual(code, "no_config")) {
            failure = "no_config";
        } else if (Intrinsics.areEqual(code, "foreground_denied")) {
            failure = "foreground_denied";
        } else if (Intrinsics.areEqual(code, "config_rejected")) {
            failure = "config_rejected";
        } else if (Intrinsics.areEqual(code, "service_killed")) {
            failure = "service_killed";
        } else if (Intrinsics.areEqual(code, "no_network")) {
            failure = "no_network";
        } else if (Intrinsics.areEqual(code, "tun_failed") || StringsKt.startsWith(code, "tun_bridge_", false)) {
            failure = "tun_setup_failed";
        } else if (code.equals("no_socks") || code.startsWith("socks_")) {
            failure = "core_start_failed";
        } else if (code.startsWith("core_cfg_")) {
            failure = "config_rejected";
        } else if (code.startsWith("core_net_")) {
            failure = "probe_failed";
        } else if (code.startsWith("core_") || code.equals("engine_missing")) {
            failure = "core_start_failed";
        } else if (code.equals("all_nodes_failed")
                || code.equals("node_probe_fail")
                || code.equals("reconnect_storm_stopped")
                || code.startsWith("probe_")
                || code.startsWith("net_change_")) {
            failure = "probe_failed";
        } else {
            failure = "unknown";
        }
        if (failure != null) {
            map.put("failure", failure);
        }
        // The raw code goes in as detail in every stage, not only in ERROR, so a connecting status
        // can carry a detail too.
        if (code.length() > 0) {
            map.put("detail", code);
        }
        // Null or negative durations and byte counts count as absent, so 0 is still reported.
        if (connectedForMs != null && connectedForMs >= 0L) {
            map.put("connectedForMs", connectedForMs);
        }
        if (rxBytes != null && rxBytes >= 0L) {
            map.put("rxBytes", rxBytes);
        }
        if (txBytes != null && txBytes >= 0L) {
            map.put("txBytes", txBytes);
        }
        // The port must lie in 1..65535. Credentials are added only next to a valid port and only
        // when both are non-empty, so proxyUser and proxyPass are dereferenced only in that case.
        if (proxyPort != null && 1 <= proxyPort && proxyPort < 65536) {
            map.put("proxyPort", proxyPort);
            if (proxyUser.length() > 0 && proxyPass.length() > 0) {
                map.put("proxyUser", proxyUser);
                map.put("proxyPass", proxyPass);
            }
        }
        if (s.attempt > 0) {
            map.put("attempt", s.attempt);
        }
        if (s.nodeTry > 0) {
            map.put("nodeTry", s.nodeTry);
        }
        // Zero and positive values are included, so only a negative retryInMs is left out of the
        // map.
        if (s.retryInMs >= 0L) {
            map.put("retryInMs", s.retryInMs);
        }
        if (s.stormStopped) {
            map.put("stormStopped", Boolean.TRUE);
        }
        // Null values in extra are skipped. Non-null ones overwrite any field set above under the
        // same key, e.g. an extra "attempt" replaces s.attempt.
        for (Map.Entry entry : (Set<Map.Entry>) extra.entrySet()) {
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            if (value != null) {
                map.put(key, value);
            }
        }
        // When a tag is present but nodeNet is empty, any nodeNet from extra is removed, so no net
        // is left beside the tag. When the tag is empty, an extra nodeNet stays.
        if (s.nodeTag.length() > 0) {
            map.put("nodeTag", s.nodeTag);
            if (s.nodeNet.length() > 0) {
                map.put("nodeNet", s.nodeNet);
            } else {
                map.remove("nodeNet");
            }
        }
        if (s.nodeVariant.length() > 0) {
            map.put("nodeVariant", s.nodeVariant);
        }
        if (s.nodeLap.length() > 0) {
            map.put("nodeLap", s.nodeLap);
        }
        return map;
    }

    // SOCKS5 greeting, optional username/password auth and CONNECT by domain name.
    public static String socks5Connect(Socket sock, String host, int port, String user, String pass) throws IOException {
        // Returns null on success, otherwise a short code: socks_handshake for protocol mismatches
        // and fields too long to encode, socks_auth when credentials are rejected, and
        // socks_refused when the CONNECT reply is missing, truncated or non-zero. The greeting
        // offers method 2 (username/password) beside method 0 only when both user and pass are
        // non-empty.
        OutputStream out = sock.getOutputStream();
        InputStream inputStream = sock.getInputStream();
        boolean wantAuth = user.length() > 0 && pass.length() > 0;
        if (wantAuth) {
            out.write(new byte[]{5, 2, 0, 2});
        } else {
            out.write(new byte[]{5, 1, 0});
        }
        out.flush();
        byte[] resp = new byte[2];
        if (!readFully(inputStream, resp)) {
            return "socks_handshake";
        }
        if (resp[0] != 5) {
            return "socks_handshake";
        }
        boolean authAccepted;
        // The server picks the method. 0 skips authentication, 2 is accepted only if it was
        // offered, and any other byte fails the handshake.
        byte method = resp[1];
        if (method != 0) {
            authAccepted = method == 2 && wantAuth;
            if (!authAccepted) {
                return "socks_handshake";
            }
            byte[] u = user.getBytes(Charsets.UTF_8);
            byte[] p = pass.getBytes(Charsets.UTF_8);
            // Each length travels in one byte, so a user or password longer than 255 UTF-8 bytes
            // cannot be sent.
            if (u.length > 255 || p.length > 255) {
                return "socks_handshake";
            }
            // Sub-negotiation layout: version 1, user length, user bytes, password length,
            // password bytes. For example, user "ab" and password "xyz" give 2 + 3 + 3 = 8 bytes.
            byte[] auth = new byte[((u.length + 3) + p.length)];
            auth[0] = (byte) 1;
            auth[1] = (byte) u.length;
            System.arraycopy(u, 0, auth, 2, u.length);
            auth[u.length + 2] = (byte) p.length;
            System.arraycopy(p, 0, auth, u.length + 3, p.length);
            out.write(auth);
            out.flush();
            byte[] ar = new byte[2];
            if (!readFully(inputStream, ar)) {
                return "socks_handshake";
            }
            // Only the status byte is checked; any non-zero value means the proxy rejected the
            // credentials.
            if (ar[1] != 0) {
                return "socks_auth";
            }
        }
        byte[] hb = host.getBytes(Charsets.UTF_8);
        // An empty host, or one longer than 255 bytes, cannot be written as a domain with a
        // one-byte length.
        boolean hostFits = hb.length != 0 && hb.length <= 255;
        if (!hostFits) {
            return "socks_handshake";
        }
        // CONNECT request: VER 5, CMD 1, RSV 0, ATYP 3 (domain name), length, name, then the port
        // big-endian in two bytes, 7 bytes around the name. For example, "example.org" (11 bytes)
        // makes an 18-byte request, and port 443 becomes 0x01 0xBB.
        byte[] req = new byte[hb.length + 7];
        req[3] = (byte) 3;
        req[4] = (byte) hb.length;
        System.arraycopy(hb, 0, req, 5, hb.length);
        req[hb.length + 5] = (byte) ((port >> 8) & 255);
        req[hb.length + 6] = (byte) (port & 255);
        req[0] = (byte) 5;
        req[1] = (byte) 1;
        req[2] = (byte) 0;
        out.write(req);
        out.flush();
        // The reply header is VER, REP, RSV, ATYP; a non-zero REP means the proxy did not connect
        // to the target.
        byte[] head = new byte[4];
        if (!readFully(inputStream, head)) {
            return "socks_refused";
        }
        if (head[0] != 5) {
            return "socks_handshake";
        }
        if (head[1] != 0) {
            return "socks_refused";
        }
        // Skip the bound address and port of the reply.
        int skip;
        // The remaining reply length depends on ATYP: IPv4 is 4 address bytes plus 2 port bytes =
        // 6, IPv6 is 16 + 2 = 18, and a domain is its length byte's value plus 2. These bytes are
        // read and dropped so the stream starts at the tunnelled data.
        byte atyp = head[3];
        if (atyp == 1) {
            skip = 6;
        } else if (atyp == 3) {
            byte[] l = new byte[1];
            if (!readFully(inputStream, l)) {
                return "socks_refused";
            }
            skip = ((l[0] & 255) + 2);
        } else if (atyp == 4) {
            skip = 18;
        } else {
            return "socks_handshake";
        }
        if (readFully(inputStream, new byte[skip])) {
            return null;
        }
        return "socks_refused";
    }

    public static List parseStringList(JSONArray array) {
        // A null array yields an empty list, and empty strings are dropped, e.g. ["a", "", "b"]
        // gives [a, b].
        if (array == null) {
            return CollectionsKt.emptyList();
        }
        ArrayList list = new ArrayList();
        int len = array.length();
        for (int i = 0; i < len; i++) {
            String v = array.optString(i, "");
            if (v.length() > 0) {
                list.add(v);
            }
        }
        return list;
    }

    public static final int millisUntil(long deadline) {
        // Returns at least 1 even once the deadline has passed, e.g. a deadline 40 ms ago gives 1.
        // The int cast assumes the remaining time fits in an int.
        long delta = deadline - SystemClock.elapsedRealtime();
        if (delta <= 0) {
            return 1;
        }
        return (int) delta;
    }

    public static String boolFlag(Boolean b) {
        // Tri-state rendering: TRUE is "1", FALSE is "0", null is "?".
        if (Intrinsics.areEqual(b, Boolean.TRUE)) {
            return "1";
        }
        if (Intrinsics.areEqual(b, Boolean.FALSE)) {
            return "0";
        }
        if (b != null) {
            throw new NoWhenBranchMatchedException();
        }
        return "?";
    }

    public static void postStatusNotification(Context ctx, TunnelStatus state, TunnelConfig config) {
        // Posts under the service's notification id, which replaces any earlier notification with
        // that id. If posting throws, the error is logged and the enabled check is skipped. The
        // enabled check assumes true when it fails, so only a definite "disabled" answer triggers
        // the warning.
        NotifierCompat notifier = new NotifierCompat(ctx);
        try {
            notifier.notify(null, TalrovoVpnService.NOTIFICATION_ID, buildNotification(ctx, state, config));
        } catch (Throwable t) {
            JournalLog.logThrowable("notify failed", t);
            return;
        }
        if (!notificationsOffWarned) {
            boolean y = true;
            try {
                y = NotificationUtils.areEnabled(notifier.manager);
            } catch (Throwable th) {
            }
            if (!y) {
                notificationsOffWarned = true;
                JournalLog.log("notifications off: уведомления приложению запрещены — уведомления службы человек не видит (нет POST_NOTIFICATIONS)", "warn");
            }
        }
    }

    public static String uplinkState(Context ctx) {
        // Returns "ok" at the first network that lacks transport 4 and has capabilities 12 and 16.
        // It returns "unvalidated" if some such network has only 12, "none" if none qualifies, and
        // "unknown" when the service lookup or the scan throws.
        ConnectivityManager cm;
        try {
            cm = (ConnectivityManager) ctx.getApplicationContext().getSystemService(ConnectivityManager.class);
        } catch (Throwable t) {
            JournalLog.logThrowable("facts: connectivity", t);
            cm = null;
        }
        if (cm == null) {
            return "unknown";
        }
        try {
            boolean usable = false;
            Network[] nets = cm.getAllNetworks();
            for (Network n : nets) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps != null && !caps.hasTransport(4) && caps.hasCapability(12)) {
                    if (caps.hasCapability(16)) {
                        return "ok";
                    }
                    usable = true;
                }
            }
            return usable ? "unvalidated" : "none";
        } catch (Throwable t2) {
            JournalLog.logThrowable("facts: uplink", t2);
            return "unknown";
        }
    }

    public static ProbeVerdict failureKindOf(String code) {
        // The listed socks codes and no_socks point at the local proxy side and count as
        // CORE_FAIL. Every other code, unknown ones included, counts as a tunnel failure.
        if (code.equals("socks_refused") || code.equals("socks_unreachable") || code.equals("socks_auth") || code.equals("no_socks") || code.equals("socks_handshake")) {
            return ProbeVerdict.CORE_FAIL;
        }
        return ProbeVerdict.TUNNEL_FAIL;
    }

    public static HashMap buildFactsMap(Context ctx) {
        // Collects the same facts as buildStatusSummary, but as typed values, and adds a key only
        // when its value is known.
        HashMap out = new HashMap(10);
        String uplink = uplinkState(ctx);
        // Matches on the string's hash and then confirms with equals: "ok" gives TRUE,
        // "unvalidated" and "none" give FALSE, and "unknown" or any other text leaves netValidated
        // out.
        int hashCode = uplink.hashCode();
        Boolean netValidated;
        if (hashCode == -1041344619) {
            netValidated = uplink.equals("unvalidated") ? Boolean.FALSE : null;
        } else if (hashCode == 3548) {
            netValidated = uplink.equals("ok") ? Boolean.TRUE : null;
        } else if (hashCode == 3387192 && uplink.equals("none")) {
            netValidated = Boolean.FALSE;
        } else {
            netValidated = null;
        }
        if (netValidated != null) {
            out.put("netValidated", netValidated);
        }
        // directOk comes from the cached reach TLS verdict and drops out once that verdict is over
        // 300000 ms old.
        Boolean directOk = cachedDirectOkValue();
        if (directOk != null) {
            out.put("directOk", directOk);
        }
        Boolean alive = coreAlive;
        if (alive != null) {
            out.put("coreAlive", alive);
        }
        Boolean tunnel = tunnelOk;
        if (tunnel != null) {
            out.put("tunnelOk", tunnel);
        }
        if (probeCode.length() > 0) {
            out.put("probeCode", probeCode);
        }
        if (probeVerdict.length() > 0) {
            out.put("probeVerdict", probeVerdict);
        }
        if (coreCode.length() > 0) {
            out.put("coreCode", coreCode);
        }
        if (coreHttpStatus > 0) {
            out.put("coreHttpStatus", coreHttpStatus);
        }
        if (nodeTag.length() > 0) {
            out.put("nodeTag", nodeTag);
        }
        if (nodeTag.length() > 0 && nodeNet.length() > 0) {
            out.put("nodeNet", nodeNet);
        }
        if (triedNodes > 0) {
            out.put("triedNodes", triedNodes);
        }
        if (totalNodes > 0) {
            out.put("totalNodes", totalNodes);
        }
        if (cycles > 0) {
            out.put("cycles", cycles);
        }
        return out;
    }

    public static Boolean readAlwaysOnSelf(Context ctx) {
        // Tri-state: null when the key was never written or the read throws, otherwise the stored
        // boolean.
        try {
            SharedPreferences p = ctx.getApplicationContext().getSharedPreferences("talrovo.tunnel", 0);
            if (p.contains("alwaysOnSelf")) {
                return Boolean.valueOf(p.getBoolean("alwaysOnSelf", false));
            }
            return null;
        } catch (Throwable t) {
            JournalLog.logThrowable("store alwaysOn read", t);
            return null;
        }
    }

    public static Notification buildNotification(Context ctx, TunnelStatus s, TunnelConfig c) {
        // A null config falls back to a default TunnelConfig so that tc.text() still resolves the
        // labels. Tapping the notification opens MainActivity, and the single action sends the
        // STOP action with reason "notification" to the service; the two PendingIntents use
        // request codes 0 and 1.
        TunnelConfig tc = c != null ? c : new TunnelConfig();
        Intent open = new Intent(ctx, MainActivity.class);
        open.addFlags(805306368);
        PendingIntent openPi = PendingIntent.getActivity(ctx, 0, open, 201326592);
        Intent stop = new Intent(ctx, TalrovoVpnService.class);
        stop.setAction("ru.talrovo.app.vpn.STOP");
        stop.putExtra("reason", "notification");
        PendingIntent stopPi = PendingIntent.getService(ctx, 1, stop, 201326592);
        NotificationBuilder b = new NotificationBuilder(ctx, "tunnel");
        b.contentTitle = NotificationBuilder.limitLength(tc.text("title"));
        // While connecting, "connecting" is shown only for a first attempt with no retry
        // scheduled; attempt 2, or retryInMs 3000, shows "reconnecting". Stopping shows the same
        // "stopped" text as idle. Failed distinguishes vpn_revoked and reconnect_storm_stopped
        // from a generic error.
        int i = s.stage.ordinal();
        String text;
        if (i == 0) {
            text = tc.text("stopped");
        } else if (i == 1) {
            text = (s.attempt <= 1 && s.retryInMs <= 0L) ? tc.text("connecting") : tc.text("reconnecting");
        } else if (i == 2) {
            text = tc.text("connected");
        } else if (i == 3) {
            text = tc.text("stopped");
        } else if (i == 4) {
            text = Intrinsics.areEqual(s.code, "vpn_revoked") ? tc.text("revoked")
                    : Intrinsics.areEqual(s.code, "reconnect_storm_stopped") ? tc.text("storm") : tc.text("error");
        } else {
            throw new NoWhenBranchMatchedException();
        }
        b.contentText = NotificationBuilder.limitLength(text);
        b.notification.icon = R.drawable.ic_stat_talrovo;
        b.contentIntent = openPi;
        b.setFlag(2);
        b.showWhen = false;
        b.setFlag(8);
        b.priority = -1;
        b.category = "service";
        b.actions.add(new NotificationAction(tc.text("disconnect"), stopPi));
        if (Build.VERSION.SDK_INT >= 31) {
            b.foregroundBehavior = 1;
        }
        return b.build();
    }

    // Returns the remembered node if the "tag\ttimestamp" record is at most three days old.
    public static String freshNodeTag(long now, String raw) {
        // tab <= 0 rejects both a missing tab and an empty leading part. The timestamp is
        // wall-clock milliseconds, as rememberNodeRoute writes it. A record 259200000 ms old is
        // kept, one 259200001 ms old is dropped, and one stamped in the future is rejected. The
        // text returned is the part before the tab, which rememberNodeRoute fills with the net.
        int tab = StringsKt.indexOf(raw, '\t', 0, false);
        if (tab <= 0) {
            return null;
        }
        String tag = raw.substring(0, tab);
        Long at = StringsKt.toLongOrNull(raw.substring(tab + 1));
        if (at == null) {
            return null;
        }
        boolean fresh = 0 <= now - at && now - at < 259200001L;
        return fresh ? tag : null;
    }

    public static boolean readDesired(Context ctx) {
        // A missing key or a failed read both give false, so "off" is the default.
        try {
            return ctx.getApplicationContext()
                    .getSharedPreferences("talrovo.tunnel", Context.MODE_PRIVATE)
                    .getBoolean("desired", false);
        } catch (Throwable t) {
            JournalLog.logThrowable("store desired read", t);
            return false;
        }
    }

    public static Boolean cachedDirectOkValue() {
        // The verdict is read once into v. For example, a verdict stamped at 1000000 is returned
        // until elapsedRealtime passes 1300000, and null after that.
        Boolean v = TunnelUtil.reachTlsVerdict;
        if (v == null || SystemClock.elapsedRealtime() - TunnelUtil.reachTlsVerdictAt > 300000L) {
            return null;
        }
        return v;
    }

    public static Boolean isAlwaysOnLockdown(Context ctx) {
        // Returns FALSE when the stored alwaysOnSelf flag is TRUE, and TRUE when the secure
        // setting always_on_vpn_lockdown equals 1. It returns null in all other cases, including a
        // setting of 0, a missing setting, an unreadable setting, or a stored FALSE.
        Boolean self;
        Boolean lock;
        Boolean foreign = null;
        boolean lockdownOn = false;
        try {
            SharedPreferences p = ctx.getApplicationContext().getSharedPreferences("talrovo.tunnel", 0);
            if (p.contains("alwaysOnSelf")) {
                self = Boolean.valueOf(p.getBoolean("alwaysOnSelf", false));
            } else {
                self = null;
            }
        } catch (Throwable t) {
            JournalLog.logThrowable("store alwaysOn read", t);
            self = null;
        }
        if (Intrinsics.areEqual(self, Boolean.TRUE)) {
            return Boolean.FALSE;
        }
        try {
            if (Settings.Secure.getInt(ctx.getContentResolver(), "always_on_vpn_lockdown") != 1) {
                lockdownOn = false;
            } else {
                lockdownOn = true;
            }
            lock = Boolean.valueOf(lockdownOn);
        } catch (Settings.SettingNotFoundException e) {
            lock = Boolean.FALSE;
        } catch (Throwable th) {
            lock = null;
        }
        if (lock != null && lock.booleanValue()) {
            foreign = Boolean.TRUE;
        }
        return foreign;
    }

    public static Boolean hasForeignVpnNetwork(Context ctx) {
        // Looks for transport-4 networks not owned by this app. On API 30 and above it excludes
        // those whose owner uid is ours. Below API 30 it skips every such network while
        // TalrovoVpnService.running is set. It returns null if anything throws.
        try {
            Object svc = ctx.getSystemService("connectivity");
            ConnectivityManager cm = (ConnectivityManager) svc;
            Network[] nets = cm.getAllNetworks();
            boolean anyForeign = false;
            for (Network n : nets) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps != null && caps.hasTransport(4)) {
                    if (Build.VERSION.SDK_INT >= 30) {
                        if (caps.getOwnerUid() == android.os.Process.myUid()) {
                            continue;
                        }
                    } else if (TalrovoVpnService.running) {
                        // Without owner uid the VPN may be ours while our service runs.
                        continue;
                    }
                    anyForeign = true;
                }
            }
            return Boolean.valueOf(anyForeign);
        } catch (Throwable th) {
            return null;
        }
    }

    public static Boolean hasVpnNetwork(Context ctx) {
        // Same scan as hasForeignVpnNetwork, but below API 30 every transport-4 network counts
        // whether or not the service runs. On API 30 and above both methods exclude networks owned
        // by this uid.
        try {
            Object svc = ctx.getSystemService("connectivity");
            ConnectivityManager cm = (ConnectivityManager) svc;
            Network[] nets = cm.getAllNetworks();
            boolean any = false;
            for (Network n : nets) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps != null && caps.hasTransport(4) && (Build.VERSION.SDK_INT < 30
                        || caps.getOwnerUid() != android.os.Process.myUid())) {
                    any = true;
                }
            }
            return Boolean.valueOf(any);
        } catch (Throwable th) {
            return null;
        }
    }

    public static TunnelConfig parseConfig(JSONObject json) {
        // Non-object entries in "nodes" are skipped, and a node without a coreConfig is dropped
        // even if its other fields are set.
        ArrayList nodes = new ArrayList();
        JSONArray na = json.optJSONArray("nodes");
        if (na != null) {
            int len = na.length();
            for (int i = 0; i < len; i++) {
                JSONObject n = na.optJSONObject(i);
                if (n != null) {
                    String coreConfig;
                    TunnelNode node = new TunnelNode(Objects.requireNonNull(n.optString("tag", "")), Objects.requireNonNull(n.optString("variant", "")), Objects.requireNonNull(n.optString("lap", "")), Objects.requireNonNull(n.optString("net", "")), Objects.requireNonNull(coreConfig = n.optString("coreConfig", "")));
                    if (coreConfig.length() > 0) {
                        nodes.add(node);
                    }
                }
            }
        }
        // Texts keep the key order of the JSON object, and empty values are dropped, so tc.text()
        // falls back for those keys.
        Map textsKt = new LinkedHashMap();
        JSONObject to = json.optJSONObject("texts");
        if (to != null) {
            Iterator<String> keys = to.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                String v = to.optString(k, "");
                if (v.length() > 0) {
                    textsKt.put(k, v);
                }
            }
        }
        TunnelConfig defaults = new TunnelConfig();
        // Numbers are clamped into range rather than rejected: mtu to 576..9000 (default 1500),
        // ipv4Prefix to 1..32 (default 30), ipv6Prefix to 1..128 (default 126). For example, mtu
        // 20000 becomes 9000 and ipv4Prefix 0 becomes 1. sessionName defaults to a fresh
        // TunnelConfig's value.
        return new TunnelConfig(nodes, RangesKt.coerceIn(json.optInt("mtu", 1500), 576, 9000), Objects.requireNonNull(json.optString("ipv4", "")), RangesKt.coerceIn(json.optInt("ipv4Prefix", 30), 1, 32), json.optBoolean("ipv6Lever", false), Objects.requireNonNull(json.optString("ipv6", "")), RangesKt.coerceIn(json.optInt("ipv6Prefix", 126), 1, 128), Objects.requireNonNull(json.optString("dns", "")), Objects.requireNonNull(json.optString("sessionName", defaults.sessionName)), json.optBoolean("coreDebugLog", false), TunnelUtil.parseStringList(json.optJSONArray("allowedApps")), TunnelUtil.parseStringList(json.optJSONArray("disallowedApps")), textsKt, Objects.requireNonNull(json.optString("switch", "")), Objects.requireNonNull(json.optString("loc", "")));
    }

    public static TunnelConfig parseConfigOrNull(String s) {
        // Any parse error, including malformed JSON, gives null; the log shows only the exception
        // class and the input length, not the config text.
        try {
            return parseConfig(new JSONObject(s));
        } catch (Throwable t) {
            JournalLog.log("config parse failed: " + t.getClass().getSimpleName() + " (" + s.length() + "", "warn");
            return null;
        }
    }

    public static Map readStopSnapshot(Context ctx) {
        // Merges the persisted stop record with the tracker's last run state and the journal's
        // live counters into a 14-entry map. On a preferences failure every stored field takes its
        // default, while serviceRunning, sessionId and launchSeq are still read live.
        try {
            SharedPreferences p = ctx.getApplicationContext().getSharedPreferences("talrovo.tunnel", 0);
            Object run = TunnelRunTracker.lastRunState;
            String str2 = p.getString("stopCode", "");
            if (str2 == null) {
                str2 = "";
            }
            Pair keyValue = new Pair("code", str2);
            String str3 = p.getString("stopMessage", "");
            if (str3 == null) {
                str3 = "";
            }
            Pair keyValue2 = new Pair("message", str3);
            Pair keyValue3 = new Pair("", Long.valueOf(p.getLong("", 0L)));
            Pair keyValue4 = new Pair("clean", Boolean.valueOf(p.getBoolean("stopClean", true)));
            Pair keyValue5 = new Pair("desired", Boolean.valueOf(p.getBoolean("desired", false)));
            Pair keyValue6 = new Pair("pairMissing", Boolean.valueOf(run != null));
            // Run fields are read by key from the tracker map and fall back to "" or 0 when the
            // key is missing or holds another type; for example, a startedAtMs stored as an
            // Integer yields 0.
            Object runId = run != null ? ((Map) run).get("runId") : null;
            Pair keyValue7 = new Pair("runId", runId instanceof String ? (String) runId : "");
            Object startedAt = run != null ? ((Map) run).get("startedAtMs") : null;
            Pair keyValue8 = new Pair("runStartedAtMs", Long.valueOf(startedAt instanceof Long ? (Long) startedAt : 0L));
            Object startedBy = run != null ? ((Map) run).get("startedBy") : null;
            Pair keyValue9 = new Pair("runStartedBy", startedBy instanceof String ? (String) startedBy : "");
            Object runSeq = run != null ? ((Map) run).get("launchSeq") : null;
            Pair keyValue10 = new Pair("runLaunchSeq", Integer.valueOf(runSeq instanceof Integer ? (Integer) runSeq : 0));
            Pair keyValue11 = new Pair("stopLaunchSeq", Integer.valueOf(p.getInt("stopLaunchSeq", 0)));
            Pair keyValue12 = new Pair("serviceRunning", Boolean.valueOf(TalrovoVpnService.running));
            Pair keyValue13 = new Pair("sessionId", ServiceJournal.sessionId);
            Pair keyValue14 = new Pair("launchSeq", ServiceJournal.launchSeq);
            Pair[] keyValueArr = new Pair[14];
            keyValueArr[0] = keyValue;
            keyValueArr[1] = keyValue2;
            keyValueArr[2] = keyValue3;
            keyValueArr[3] = keyValue4;
            keyValueArr[4] = keyValue5;
            keyValueArr[5] = keyValue6;
            keyValueArr[6] = keyValue7;
            keyValueArr[7] = keyValue8;
            keyValueArr[8] = keyValue9;
            keyValueArr[9] = keyValue10;
            keyValueArr[10] = keyValue11;
            keyValueArr[11] = keyValue12;
            keyValueArr[12] = keyValue13;
            keyValueArr[13] = keyValue14;
            return MapsKt.mapOf(keyValueArr);
        } catch (Throwable e) {
            JournalLog.logThrowable("store stop read", e);
            int i = 0;
            Long l = 0L;
            Pair[] keyValueArr = new Pair[14];
            keyValueArr[0] = new Pair("code", "");
            keyValueArr[1] = new Pair("message", "");
            keyValueArr[2] = new Pair("", l);
            keyValueArr[3] = new Pair("clean", Boolean.TRUE);
            keyValueArr[4] = new Pair("desired", Boolean.FALSE);
            keyValueArr[5] = new Pair("pairMissing", Boolean.FALSE);
            keyValueArr[6] = new Pair("runId", "");
            keyValueArr[7] = new Pair("runStartedAtMs", l);
            keyValueArr[8] = new Pair("runStartedBy", "");
            keyValueArr[9] = new Pair("runLaunchSeq", Integer.valueOf(i));
            keyValueArr[10] = new Pair("stopLaunchSeq", Integer.valueOf(i));
            keyValueArr[11] = new Pair("serviceRunning", Boolean.valueOf(TalrovoVpnService.running));
            keyValueArr[12] = new Pair("sessionId", ServiceJournal.sessionId);
            keyValueArr[13] = new Pair("launchSeq", ServiceJournal.launchSeq);
            return MapsKt.mapOf(keyValueArr);
        }
    }

    public static TunnelConfig readConfig(Context ctx) {
        String raw;
        // A missing or empty stored text gives null without logging anything; a parse failure is
        // logged by parseConfigOrNull and also gives null.
        try {
            raw = ctx.getApplicationContext()
                    .getSharedPreferences("talrovo.tunnel", Context.MODE_PRIVATE)
                    .getString("config", null);
        } catch (Throwable t) {
            JournalLog.logThrowable("store config read", t);
            return null;
        }
        if (raw == null || raw.length() == 0) {
            return null;
        }
        return TunnelUtil.parseConfigOrNull(raw);
    }

    public static String buildStatusSummary(Context ctx) {
        // Renders the facts as one space-separated line, e.g. "uplink=ok net_validated=1
        // core_alive=? tunnel_ok=1 node=x tried=2/5". net_validated maps "unknown" to "?" and both
        // "none" and "unvalidated" to "0". core_alive and tunnel_ok always appear, while the other
        // entries appear only when set; a limit of -1 means the line is never truncated.
        ArrayList parts = new ArrayList(7);
        String uplink = uplinkState(ctx);
        String str = "uplink=".concat(uplink);
        parts.add(str);
        String str2 = "net_validated=".concat(uplink.equals("ok") ? "1" : uplink.equals("unknown") ? "?" : "0");
        parts.add(str2);
        Boolean directOk = cachedDirectOkValue();
        if (directOk != null) {
            parts.add("direct_ok=".concat(TunnelUtil.boolFlag(directOk)));
        }
        String str3 = "core_alive=".concat(TunnelUtil.boolFlag(coreAlive));
        parts.add(str3);
        String str4 = "tunnel_ok=".concat(TunnelUtil.boolFlag(tunnelOk));
        parts.add(str4);
        if (probeCode.length() > 0) {
            parts.add("probe=".concat(probeCode));
        }
        if (coreCode.length() > 0) {
            parts.add("core=".concat(coreCode));
        }
        if (coreHttpStatus > 0) {
            parts.add("http_status=" + coreHttpStatus);
        }
        if (nodeTag.length() > 0) {
            parts.add("node=".concat(nodeTag));
        }
        if (totalNodes > 0) {
            parts.add("tried=" + triedNodes + "/" + totalNodes);
        }
        if (cycles > 0) {
            String str5 = "cycle=" + cycles;
            parts.add(str5);
        }
        return CollectionsKt.joinToString(parts, " ", "", "", -1, "...", null);
    }

    public static String uplinkType(Context ctx) {
        // Looks only at networks without transport 4 that have capability 12. Transport 1 or 3
        // marks wifi only if capability 16 is also present, while transport 0 marks cellular
        // without that check. Wifi wins over cellular; cellular gets the operator digits when they
        // are known, e.g. "cell:12345". The result is "" when nothing matches or the scan throws.
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getApplicationContext().getSystemService(ConnectivityManager.class);
            if (cm == null) {
                return "";
            }
            boolean wifi = false;
            boolean cellular = false;
            Network[] nets = cm.getAllNetworks();
            for (Network n : nets) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                boolean own = caps != null && (!caps.hasTransport(4) && caps.hasCapability(12));
                if (own) {
                    if (!caps.hasTransport(1) && !caps.hasTransport(3)) {
                        if (caps.hasTransport(0)) {
                            cellular = true;
                        }
                    } else if (caps.hasCapability(16)) {
                        wifi = true;
                    }
                }
            }
            if (wifi) {
                return "wifi";
            }
            if (cellular) {
                String mccmnc = TunnelUtil.cellOperatorCode(ctx);
                if (mccmnc.length() == 0) {
                    return "cell";
                }
                String str = "cell:" + mccmnc;
                return str;
            }
            return "";
        } catch (Throwable t) {
            JournalLog.logThrowable("", t);
            return "";
        }
    }

    public static void recordProbeResult(String tag, ProbeResult r, int tried, String net) {
        // Publishes one probe's outcome into the shared fields that buildFactsMap and
        // buildStatusSummary read. Verdict ordinal 0 becomes an empty string, and ordinals 1 to 3
        // become tunnel_fail, node_fail and core_fail. coreAlive changes only on CORE_FAIL or
        // success, so a tunnel or node failure keeps its previous value.
        TunnelUtil.nodeTag = tag;
        TunnelUtil.nodeNet = net;
        TunnelUtil.triedNodes = tried;
        TunnelUtil.tunnelOk = Boolean.valueOf(r.isOk());
        TunnelUtil.probeCode = r.code;
        int i = r.verdict.ordinal();
        String str;
        if (i == 0) {
            str = "";
        } else if (i == 1) {
            str = "tunnel_fail";
        } else if (i == 2) {
            str = "node_fail";
        } else if (i == 3) {
            str = "core_fail";
        } else {
            throw new NoWhenBranchMatchedException();
        }
        TunnelUtil.probeVerdict = str;
        if (r.verdict == ProbeVerdict.CORE_FAIL) {
            TunnelUtil.coreAlive = Boolean.FALSE;
        }
        if (r.isOk()) {
            TunnelUtil.coreAlive = Boolean.TRUE;
        }
    }

    public static void rememberNodeRoute(Context ctx, String tag, String net, String firstNet) {
        // Uses a separate preferences file keyed by node tag, storing "net\ttimestamp" only when
        // the working net differs from firstNet; a missing tag or net does nothing. Succeeding
        // through firstNet deletes the record. apply() writes asynchronously.
        if (tag.length() == 0 || net.length() == 0) {
            return;
        }
        try {
            SharedPreferences p = ctx.getApplicationContext().getSharedPreferences("talrovo.node_memory", 0);
            long now = System.currentTimeMillis();
            SharedPreferences.Editor e = p.edit();
            if (net.equals(firstNet)) {
                e.remove(tag);
                e.apply();
                return;
            }
            String prev = p.getString(tag, null);
            // A still-fresh record for the same net is left untouched, so its three-day window
            // keeps counting from the first write, and no log line is repeated.
            if (prev != null && Intrinsics.areEqual(freshNodeTag(now, prev), net)) {
                return;
            }
            String value = net + "\t" + now;
            e.putString(tag, value);
            JournalLog.log("" + tag + " подключились через " + net + ", а не первой (" + firstNet + ") — запомнили", "info");
            e.apply();
        } catch (Throwable t) {
            JournalLog.logThrowable("node memory: запись", t);
        }
    }

    public static String cellOperatorCode(Context ctx) {
        // Uses the default data subscription when its id is not -1 and the plain manager
        // otherwise. It keeps only the digits of the operator code and at most the last six of
        // them, e.g. "250-01" becomes "25001". Any exception gives "".
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getApplicationContext().getSystemService(TelephonyManager.class);
            int dataSub = SubscriptionManager.getDefaultDataSubscriptionId();
            boolean specific = tm != null && dataSub != -1;
            if (specific) {
                tm = tm.createForSubscriptionId(dataSub);
            }
            String raw = tm != null ? tm.getNetworkOperator() : null;
            if (raw == null) {
                raw = "";
            }
            StringBuilder digits = new StringBuilder();
            int i = 0;
            int len = raw.length();
            while (i < len) {
                char ch = raw.charAt(i);
                if (Character.isDigit(ch)) {
                    digits.append(ch);
                }
                i++;
            }
            return StringsKt.takeLast(digits.toString(), 6);
        } catch (Throwable th) {
            return "";
        }
    }

    public static boolean readFully(InputStream stream, byte[] buffer) {
        // Loops until the buffer is full. It returns false on end of stream, on a zero-length read
        // or on any exception such as a socket timeout, and leaves the buffer partly filled. An
        // empty buffer returns true at once.
        int off = 0;
        while (off < buffer.length) {
            try {
                int read = stream.read(buffer, off, buffer.length - off);
                if (read > 0) {
                    off += read;
                    continue;
                }
            } catch (Throwable t) {
            }
            return false;
        }
        return true;
    }

    // Reads up to 8 KiB and parses the HTTP status line and headers.
    public static ProbeResponse parseHttpResponse(InputStream raw) throws IOException {
        // Fills a fixed 8192-byte buffer until the CR LF CR LF terminator appears, the peer stops
        // sending, the buffer is full, or a read times out. It returns null if no terminator was
        // found in what arrived. Each read rescans from the start of the buffer.
        byte[] buf = new byte[8192];
        int fill = 0;
        int headerEnd = -1;
        while (fill < 8192) {
            try {
                int read = raw.read(buf, fill, 8192 - fill);
                if (read <= 0) {
                    break;
                }
                fill += read;
                headerEnd = 0;
            } catch (SocketTimeoutException e) {
                break;
            }
            // Look for the blank line that ends the headers.
            while (true) {
                // The scan stops when fewer than four bytes remain; for example, with fill 10 the
                // last candidate start is 6.
                int end = headerEnd + 3;
                if (end >= fill) {
                    headerEnd = -1;
                    break;
                }
                if (buf[headerEnd] == 13 && buf[headerEnd + 1] == 10 && buf[headerEnd + 2] == 13 && buf[end] == 10) {
                    break;
                }
                headerEnd++;
            }
            if (headerEnd >= 0) {
                break;
            }
        }
        if (headerEnd < 0) {
            return null;
        }
        // The status line is split on single spaces and its second token parsed, e.g. "HTTP/1.1
        // 204 No Content" gives 204. Header names are trimmed and lowercased, a later duplicate
        // replaces an earlier one, and lines whose first colon is missing or at position 0 are
        // ignored.
        List parts = StringsKt.split(new String(buf, 0, headerEnd, Charsets.UTF_8), new String[]{"\r\n"}, false, 0);
        if (parts.isEmpty()) {
            return null;
        }
        List first = StringsKt.split((CharSequence) parts.get(0), new String[]{" "}, false, 0);
        if (first.size() < 2) {
            return null;
        }
        Integer status = StringsKt.toIntOrNull((String) first.get(1));
        if (status == null) {
            return null;
        }
        LinkedHashMap headers = new LinkedHashMap();
        int len = parts.size();
        for (int i = 1; i < len; i++) {
            String line = (String) parts.get(i);
            int colon = StringsKt.indexOf(line, ':', 0, false);
            if (colon > 0) {
                String key = StringsKt.trim(line.substring(0, colon)).toString().toLowerCase(Locale.ROOT);
                headers.put(key, StringsKt.trim(line.substring(colon + 1)).toString());
            }
        }
        // complete is true only when nothing beyond the blank line was read; for example, a
        // terminator at 116 with fill 120 gives 120 - 120 = 0.
        boolean complete = fill - (headerEnd + 4) <= 0;
        return new ProbeResponse(status, headers, complete);
    }

    public static void storeConsent(Context ctx, boolean v) {
        // Stores the answer with its wall-clock time; commit() makes the write synchronous.
        try {
            ctx.getApplicationContext()
                    .getSharedPreferences("talrovo.tunnel", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("consentGranted", v)
                    .putLong("consentAtMs", System.currentTimeMillis())
                    .commit();
        } catch (Throwable t) {
            JournalLog.logThrowable("store consent write", t);
        }
    }

    public static void storeStop(Context ctx, String code, String message) {
        // Marks the stop as clean and stamps it with wall-clock time and the journal's current
        // launchSeq. readStopSnapshot returns that value as stopLaunchSeq beside the live
        // launchSeq, so the two can be compared.
        try {
            ctx.getApplicationContext()
                    .getSharedPreferences("talrovo.tunnel", Context.MODE_PRIVATE)
                    .edit()
                    .putString("stopCode", code)
                    .putString("stopMessage", message)
                    .putLong("", System.currentTimeMillis())
                    .putBoolean("stopClean", true)
                    .putInt("stopLaunchSeq", ServiceJournal.launchSeq)
                    .commit();
        } catch (Throwable t) {
            JournalLog.logThrowable("store stop write", t);
        }
    }

    public static void writeHttpGet(OutputStream out, String host, String path) throws IOException {
        // Host and path are inserted as given. Connection: close asks the server to end the
        // connection after this one response.
        String req = "GET " + path + " HTTP/1.1\r\n"
                + "Host: " + host + "\r\n"
                + "User-Agent: Talrovo-Android\r\n"
                + "Accept: */*\r\n"
                + "Connection: close\r\n"
                + "\r\n";
        Charset charset = Charsets.UTF_8;
        byte[] bytes = req.getBytes(charset);
        out.write(bytes);
        out.flush();
    }

    public static CoreEngineFactory loadEngineFactory() {
        // On the first call, instantiates CoreEngineFactory through its no-argument constructor by
        // reflection and caches the result. A missing class logs engine_missing, and other
        // failures log the throwable. In every case engineLookupDone stays set, so later calls
        // return the cache or null without trying again.
        CoreEngineFactory cached = TunnelUtil.engineFactory;
        if (cached != null) {
            return cached;
        }
        if (TunnelUtil.engineLookupDone) {
            return null;
        }
        TunnelUtil.engineLookupDone = true;
        CoreEngineFactory result = null;
        try {
            Object instance = CoreEngineFactory.class.getDeclaredConstructor().newInstance();
            if (!(instance instanceof CoreEngineFactory)) {
                instance = null;
            }
            CoreEngineFactory candidate = (CoreEngineFactory) instance;
            if (candidate != null) {
                result = candidate;
            }
            if ((result != null)) {
                JournalLog.log("engine found: ru.talrovo.app.core.CoreEngineFactory", "info");
                TunnelUtil.engineFactory = result;
                return result;
            }
        } catch (Throwable t) {
            if (t instanceof ClassNotFoundException) {
                JournalLog.log("engine_missing: ru.talrovo.app.core.CoreEngineFactory не найден", "error");
                return null;
            }
            JournalLog.logThrowable("engine lookup failed", t);
            return null;
        }
        JournalLog.log("engine: ru.talrovo.app.core.CoreEngineFactory не TunnelEngineFactory", "info");
        return null;
    }

    // Races the primary probe against a fallback started after one second.
    public static RoundResult runProbeRound(
            int socksPort,
            long deadline,
            List active,
            ExecutorService pool,
            String host,
            String path,
            Function0 cancelled) {
        // Returns as soon as either probe reports ok. The fallback starts 1000 ms into the round,
        // or earlier if the primary fails first; for example, a primary failing at 400 ms starts
        // the fallback at that moment.
        try {
            ExecutorCompletionService svc = new ExecutorCompletionService(pool);
            long roundStart = SystemClock.elapsedRealtime();
            // Per-probe phase slots that start as "connect"; buildAttemptResult reads their
            // current values when the round ends.
            AtomicReference directCode = new AtomicReference("connect");
            AtomicReference coreCode = new AtomicReference("connect");
            Future primary = svc.submit(new ConnectivityProbe(active, socksPort, "p2-primary", directCode, "", 443, host, path, true, "/app/v1/generate_204", true, deadline));
            Ref.BooleanRef fallbackStarted = new Ref.BooleanRef();
            Ref.ObjectRef primaryFail = new Ref.ObjectRef();
            Ref.ObjectRef fallbackFail = new Ref.ObjectRef();
            // Number of submitted probes whose results have not been taken yet; the loop ends when
            // it reaches 0 or the deadline passes.
            int pending = 1;
            while (pending > 0) {
                // Cancellation is checked once per loop pass, and since each poll waits at most
                // 250 ms it is seen about that often.
                if ((Boolean) cancelled.invoke()) {
                    return buildAttemptResult(primaryFail, directCode, coreCode, fallbackFail, fallbackStarted, new ProbeOutcome("p2-primary", "probe_cancelled", false));
                }
                long now2 = SystemClock.elapsedRealtime();
                long wait = deadline - now2;
                if (wait <= 0) {
                    break;
                }
                boolean started = fallbackStarted.element;
                if (!started && (now2 - roundStart) >= 1000L) {
                    fallbackStarted.element = true;
                    svc.submit(new ConnectivityProbe(active, socksPort, "p2-fallback", coreCode, ProbeTargets.FALLBACK_TARGET.host, ProbeTargets.FALLBACK_TARGET.port, host, path, false, "/generate_204", false, deadline));
                    pending = pending + 1;
                } else {
                    if (!started) {
                        // Before the fallback starts, the poll also wakes at the 1000 ms mark. For
                        // example, at 700 ms into the round it waits at most 250 ms, and at 900 ms
                        // at most 100 ms.
                        long fallbackAt = (roundStart + 1000L) - now2;
                        wait = Math.min(fallbackAt, wait);
                    }
                    Future f = svc.poll(Math.min(wait, 250L), TimeUnit.MILLISECONDS);
                    if (f != null) {
                        int remaining = pending - 1;
                        ProbeOutcome outcome;
                        try {
                            // A probe that threw is recorded as probe_crash under the primary tag
                            // if its future is the primary one, otherwise under the fallback tag.
                            outcome = (ProbeOutcome) f.get();
                        } catch (Throwable e) {
                            outcome = new ProbeOutcome(f == primary ? "p2-primary" : "p2-fallback", "probe_crash", false);
                        }
                        if (outcome.ok) {
                            return buildAttemptResult(primaryFail, directCode, coreCode, fallbackFail, fallbackStarted, outcome);
                        }
                        if (outcome.tag.equals("p2-primary")) {
                            primaryFail.element = outcome;
                            if (!fallbackStarted.element) {
                                fallbackStarted.element = true;
                                svc.submit(new ConnectivityProbe(active, socksPort, "p2-fallback", coreCode, ProbeTargets.FALLBACK_TARGET.host, ProbeTargets.FALLBACK_TARGET.port, host, path, false, "/generate_204", false, deadline));
                                // continue skips pending = remaining: the primary has left and the
                                // fallback has joined, so the count stays unchanged.
                                continue;
                            }
                        } else {
                            fallbackFail.element = outcome;
                        }
                        pending = remaining;
                    }
                }
            }
            // When the deadline passes, the fallback's failure is preferred, then the primary's,
            // and otherwise a probe_timeout outcome under the primary tag.
            ProbeOutcome last = (ProbeOutcome) fallbackFail.element;
            if (last == null) {
                last = (ProbeOutcome) primaryFail.element;
                if (last == null) {
                    last = new ProbeOutcome("p2-primary", "probe_timeout", false);
                }
            }
            return buildAttemptResult(primaryFail, directCode, coreCode, fallbackFail, fallbackStarted, last);
        } catch (InterruptedException e) {
            // An InterruptedException from poll is rethrown without wrapping, although the method
            // does not declare it.
            throw sneakyThrow(e);
        }
    }

    public static final RoundResult buildAttemptResult(Ref.ObjectRef primaryFail, AtomicReference directCode, AtomicReference coreCode, Ref.ObjectRef fallbackFail, Ref.BooleanRef fallbackStarted, ProbeOutcome outcome) {
        // Describes each side as text: its failure code; "" if it is the side that succeeded;
        // "pending" if it was still running; and, for the fallback only, "idle" if it never
        // started. For example, a primary success before 1000 ms gives "" and "idle". The two
        // phase references are passed on as their current values.
        boolean primaryOk = outcome.ok;
        String finalWho = outcome.tag;
        Object primObj = primaryFail.element;
        String db = primObj != null ? ((ProbeOutcome) primObj).code : finalWho.equals("p2-primary") && primaryOk ? "" : "pending";
        String dc = (String) directCode.get();
        String cc = finalWho.equals("p2-fallback") && primaryOk ? "" : fallbackFail.element != null ? ((ProbeOutcome) fallbackFail.element).code : !fallbackStarted.element ? "idle" : "pending";
        String cs = (String) coreCode.get();
        return new RoundResult(outcome, db, dc, cc, cs);
    }

    public static ProbeResult runConnectProbe(int socksPort, long budgetMs, String host, String path, Function0 cancelled) {
        // Runs rounds of at most 6000 ms each within budgetMs until one succeeds, the run is
        // cancelled, the deadline passes, or a failure is not retried. A missing port (no_socks)
        // or an empty budget (no_budget) returns CORE_FAIL at once, before any thread is created.
        long start = SystemClock.elapsedRealtime();
        long uptimeStart = SystemClock.uptimeMillis();
        if (socksPort <= 0) {
            return new ProbeResult(ProbeVerdict.CORE_FAIL, "no_socks", SystemClock.elapsedRealtime() - start, false, 0, false, null, null, null, null, false, 0L, 8184);
        }
        if (budgetMs <= 0) {
            return new ProbeResult(ProbeVerdict.CORE_FAIL, "no_budget", SystemClock.elapsedRealtime() - start, false, 0, false, null, null, null, null, false, 0L, 8184);
        }
        long deadline = start + budgetMs;
        List active = Collections.synchronizedList(new ArrayList());
        // Four daemon workers are shared by all rounds. active is handed to every probe, and
        // whatever Closeables it holds at the end are closed in the finally block.
        ExecutorService pool = Executors.newFixedThreadPool(4, new DaemonThreadFactory(3));
        try {
            int attempts = 0;
            RoundResult last = null;
            boolean retried = false;
            String lastCode = "probe_timeout";
            while (true) {
                if (SystemClock.elapsedRealtime() < deadline && !(Boolean) cancelled.invoke()) {
                    attempts = attempts + 1;
                    // For example, a budget of 15000 ms gives rounds capped at 6000 ms, then 6000
                    // ms less the pause, then whatever remains.
                    long roundDeadline = Math.min(deadline, SystemClock.elapsedRealtime() + 6000L);
                    last = runProbeRound(socksPort, roundDeadline, active, pool, host, path, cancelled);
                    ProbeOutcome outcome = last.outcome;
                    // A cancelled round leaves the loop at once, and the check after the loop then
                    // returns probe_cancelled.
                    if (!outcome.code.equals("probe_cancelled")) {
                        if (outcome.ok) {
                            return new ProbeResult(ProbeVerdict.OK, "", SystemClock.elapsedRealtime() - start, outcome.tag.equals("p2-fallback"), attempts, false, last.primaryCode, last.primaryPhase, last.fallbackCode, last.fallbackPhase, true, TunnelUtil.elapsedSince(uptimeStart, start), 4096);
                        }
                        lastCode = outcome.code;
                        // Core-side failures end the loop at once. A server that answered with a
                        // bad status, a bad body, or traffic not via the tunnel also ends it.
                        if (TunnelUtil.failureKindOf(lastCode) != ProbeVerdict.CORE_FAIL) {
                            // Retry only when the server never answered and enough budget is left.
                            boolean serverAnswered = lastCode.startsWith("probe_status_") || lastCode.equals("probe_body") || lastCode.equals("probe_not_via_tunnel");
                            // For example, probe_timeout with 5000 ms left pauses 500 ms and
                            // starts a new round, while the same code with 2500 ms left ends the
                            // loop.
                            if ((!serverAnswered) && (deadline - SystemClock.elapsedRealtime()) >= 3000L) {
                                try {
                                    Thread.sleep(500L);
                                    retried = true;
                                    continue;
                                } catch (InterruptedException e) {
                                    // The interrupt flag is restored, and the loop then ends with
                                    // the current failure code.
                                    Thread.currentThread().interrupt();
                                }
                            }
                        }
                    }
                    retried = true;
                }
                break;
            }
            if ((Boolean) cancelled.invoke()) {
                return new ProbeResult(
                        ProbeVerdict.TUNNEL_FAIL,
                        "probe_cancelled",
                        SystemClock.elapsedRealtime() - start,
                        false,
                        attempts,
                        false, null, null, null, null,
                        false, TunnelUtil.elapsedSince(uptimeStart, start), 2024);
            }
            // The verdict comes from the last failure code: the socks codes give CORE_FAIL and
            // anything else TUNNEL_FAIL. If no round ran, attempts is 0, lastCode stays
            // probe_timeout, and the four detail strings are empty.
            ProbeVerdict fail = TunnelUtil.failureKindOf(lastCode);
            long elapsed = SystemClock.elapsedRealtime() - start;
            String primaryCode = last != null ? last.primaryCode : "";
            String primaryStage = last != null ? last.primaryPhase : "";
            String fallbackCode;
            if (last == null || (fallbackCode = last.fallbackCode) == null) {
                fallbackCode = "";
            }
            String fallbackStage = last != null ? last.fallbackPhase : "";
            return new ProbeResult(fail, lastCode, elapsed, false, attempts, false, primaryCode, primaryStage, fallbackCode, fallbackStage, retried, TunnelUtil.elapsedSince(uptimeStart, start), 4136);
        } finally {
            // Closing under the list's own lock keeps probes from adding or removing entries
            // during the loop. shutdownNow then interrupts any worker that is still running.
            synchronized (active) {
                for (Closeable closing : (List<Closeable>) active) {
                    try {
                        closing.close();
                    } catch (Throwable th) {
                    }
                }
                active.clear();
            }
            pool.shutdownNow();
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable is erased, so the checked exception passes out unchanged.
        // The declared RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

}
