/*
 * Drives TalrovoVpnService through MainActivity's vpn channel on a Host whose printed stream is
 * discarded, checking output through host.printed instead. await pumps the host until one printed
 * line holds every given fragment, then drops that line and all before it, so each later await
 * sees only newer output. node builds core JSON per node, start wraps nodes into a vpn.start line,
 * and consent runs the dialog through to granted. ShadowVpnBuilder gives the service a real pipe
 * as its tunnel, and tearDown destroys every service left in host.services.
 */
package ru.talrovo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import app.tunnel.TunnelUtil;
import ru.talrovo.app.vpn.TalrovoVpnService;

/** The VPN jobs through MainActivity's channels: consent, connect, status, reconnect, disconnect. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class VpnConnectTest {
    private Host host;

    @Before
    public void setUp() {
        // Output goes to an in-memory stream nobody reads; assertions use host.printed.
        host = new Host(new PrintStream(new ByteArrayOutputStream())).start();
    }

    /** Android ends the services with the process: no supervisor outlives its test. */
    @After
    public void tearDown() {
        // Tests that stopped the tunnel leave host.services empty; any controller still there is
        // destroyed here.
        for (ServiceController<?> sc : host.services.values()) sc.destroy();
    }

    /** A core JSON with a socks-in inbound; a protocol the core cannot serve makes its start fail. */
    private static JSONObject node(String tag, String protocol) throws Exception {
        JSONObject in = new JSONObject().put("tag", "socks-in").put("listen", "127.0.0.1").put("port", 10808)
                .put("protocol", protocol).put("settings", new JSONObject().put("auth", "noauth"));
        JSONObject core = new JSONObject().put("log", new JSONObject().put("loglevel", "warning"))
                .put("inbounds", new JSONArray().put(in))
                .put("outbounds", new JSONArray().put(new JSONObject().put("tag", "direct").put("protocol", "freedom")));
        // The core JSON is stored as a string under config, which lets the probe test swap the
        // port by text replacement.
        return new JSONObject().put("tag", tag).put("config", core.toString());
    }

    private static String start(JSONObject... nodes) throws Exception {
        // Builds, for example, call talrovo/vpn vpn.start {"tun":{"nodes":[...]}} with nodes in
        // argument order; the failing-core test shows they are tried in that order.
        return "call talrovo/vpn vpn.start " + new JSONObject().put("tun", new JSONObject().put("nodes", new JSONArray(Arrays.asList(nodes))));
    }

    private void run(String... lines) throws Exception {
        for (String line : lines) host.command(line);
    }

    /** Pumps until a printed line contains every part (at most 40 s); drops the lines up to it. */
    private String await(String... parts) {
        // 400 rounds of pump(100) give the 40 s ceiling.
        for (int i = 0; i < 400; i++) {
            // printed is scanned and trimmed under the host's lock, which is released before
            // pumping again.
            synchronized (host) {
                for (int n = 0; n < host.printed.size(); n++) {
                    String line = host.printed.get(n);
                    boolean all = true;
                    for (String p : parts) all &= line.contains(p);
                    if (all) {
                        // Removing everything up to the match keeps an older line with the same
                        // fragments from satisfying a later await.
                        host.printed.subList(0, n + 1).clear();
                        return line;
                    }
                }
            }
            host.pump(100);
        }
        // On timeout, the message shows the fragments and what is still left in printed.
        throw new AssertionError("never printed " + Arrays.toString(parts) + " in " + host.printed);
    }

    /** Moves the clock on, as time passing on the device. */
    private static void idle(long seconds) {
        // idleFor advances the main looper's clock and runs whatever falls due, so retry delays
        // and timeouts fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void consent() throws Exception {
        // -1 is RESULT_OK for the consent dialog.
        run("call talrovo/vpn vpn.consent", "result 37121 -1");
        await("vpn.consent", "\"outcome\":\"granted\"");
    }

    @Test
    public void consentAnswersAsTheDialogDecides() throws Exception {
        // RESULT_CANCELED gives denied, and this first denial leaves consentGranted unset.
        run("call talrovo/vpn vpn.consent", "result 37121 0");
        await("vpn.consent", "\"outcome\":\"denied\"");
        assertFalse(host.app.getSharedPreferences("talrovo.tunnel", 0).contains("consentGranted"));
        // The second denial, given after one second of clock time, stores consentGranted false.
        run("call talrovo/vpn vpn.consent");
        idle(1);
        run("result 37121 0");
        await("vpn.consent", "\"outcome\":\"denied\"");
        assertFalse(host.app.getSharedPreferences("talrovo.tunnel", 0).getBoolean("consentGranted", true));
        // With always-on lockdown set, a denial is reported as always_on_foreign; it is reset to 0
        // so the final consent can be granted.
        Settings.Secure.putInt(host.app.getContentResolver(), "always_on_vpn_lockdown", 1);
        run("call talrovo/vpn vpn.consent", "result 37121 0");
        await("vpn.consent", "\"outcome\":\"always_on_foreign\"");
        Settings.Secure.putInt(host.app.getContentResolver(), "always_on_vpn_lockdown", 0);
        consent();
        assertTrue(host.app.getSharedPreferences("talrovo.tunnel", 0).getBoolean("consentGranted", false));
    }

    @Test
    public void startConnectsThroughTheCoreAndStopTearsDown() throws Exception {
        run("listen talrovo/vpn/events");
        consent();
        run(start(node("n1", "socks"), node("n2", "socks")));
        // The connected event must carry connect_verified; the vpn.start reply itself is not
        // awaited.
        await("event talrovo/vpn/events", "\"stage\":\"connected\"", "connect_verified");
        TalrovoVpnService svc = (TalrovoVpnService) host.services.get(TalrovoVpnService.class).get();
        // The service is in the foreground with notification 1001, the same id the disconnect test
        // takes its action from.
        assertEquals(1001, shadowOf(svc).getLastForegroundNotificationId());
        run("call talrovo/vpn vpn.status");
        // The reply splits at its first three spaces into reply, channel, method and JSON, and
        // only the JSON part is parsed; both byte counters must be above zero.
        JSONObject status = new JSONObject(await("reply talrovo/vpn vpn.status").split(" ", 4)[3]);
        assertEquals("connected", status.getString("stage"));
        assertTrue(status.getLong("rxBytes") > 0 && status.getLong("txBytes") > 0);
        // The core's socks port is read before stopping, so the test can check afterwards that
        // nothing listens there.
        int socks = svc.commandQueue.engine.socksPort;
        run("call talrovo/vpn vpn.stop");
        await("event talrovo/vpn/events", "\"stage\":\"idle\"", "\"detail\":\"user\"");
        // Pumping after the idle event lets the service finish stopping before the checks.
        host.pump(300);
        assertTrue(host.services.isEmpty());
        assertTrue(shadowOf(svc).isForegroundStopped());
        // Only a ConnectException passes; a connection that opens means the core kept its port.
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", socks)) {
            throw new AssertionError("core still listens");
        } catch (java.net.ConnectException expected) {
        }
        assertEquals(null, svc.tunnelDescriptor);
        assertFalse(ru.talrovo.app.core.TunNative.INSTANCE.nativeIsRunning());
    }

    @Test
    public void notificationDisconnectStopsTheTunnel() throws Exception {
        consent();
        run("listen talrovo/vpn/events", start(node("n1", "socks")));
        await("\"stage\":\"connected\"");
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1001);
        // The foreground notification's first action is sent like a tap, and the service stops
        // with detail notification.
        n.actions[0].actionIntent.send();
        await("\"stage\":\"idle\"", "\"detail\":\"notification\"");
        host.pump(300);
        assertTrue(host.services.isEmpty());
    }

    @Test
    public void startWithoutNodeOrConsentFails() throws Exception {
        // An empty nodes list is refused in the vpn.start reply with no_config, while a valid node
        // without consent gets a failed event with consent_required.
        run("call talrovo/vpn vpn.start {\"tun\":{\"nodes\":[]}}");
        await("reply talrovo/vpn vpn.start", "\"detail\":\"no_config\"");
        run("listen talrovo/vpn/events", start(node("n1", "socks")));
        await("event talrovo/vpn/events", "\"stage\":\"failed\"", "\"detail\":\"consent_required\"");
    }

    @Test
    public void failingCoreMovesToTheNextNodeAndLostNetworkReconnects() throws Exception {
        consent();
        run("listen talrovo/vpn/events", start(node("bad", "dokodemo-door"), node("n2", "socks")));
        // Node bad fails at core start, and the service goes on to n2.
        await("core_start_fail", "\"nodeTag\":\"bad\"");
        await("\"stage\":\"connected\"", "\"nodeTag\":\"n2\"");
        // Losing the network returns the service to connecting with a detail beginning
        // net_change_, and restoring it reconnects.
        run("network off");
        await("\"stage\":\"connecting\"", "net_change_");
        run("network on");
        await("\"stage\":\"connected\"");
    }

    @Test
    public void failedRetriesBackOffUntilTheStormStop() throws Exception {
        consent();
        run("listen talrovo/vpn/events", start(node("a", "dokodemo-door"), node("b", "dokodemo-door")));
        StringBuilder delays = new StringBuilder();
        // Both nodes fail, so every round emits an event with retryInMs; each delay is recorded in
        // whole seconds, then 31 s of clock time passes so the next retry falls due.
        for (int i = 0; i < 8; i++) {
            String retry = await("event talrovo/vpn/events", "retryInMs");
            delays.append(new JSONObject(retry.split(" ", 3)[2]).getLong("retryInMs") / 1000).append(' ');
            idle(31);
        }
        // Division truncates, so 15 means a delay from 15000 up to 15999 ms; delays grow to 30 and
        // hold there, and after these eight retries the run ends failed with
        // reconnect_storm_stopped.
        assertEquals("2 4 8 15 30 30 30 30 ", delays.toString());
        await("\"stage\":\"failed\"", "reconnect_storm_stopped");
    }

    @Test
    public void probeNeedsSocksAnd204() throws Exception {
        int socks;
        // Binding port 0 finds a free port, and the socket closes before use so the core can bind
        // it.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            socks = free.getLocalPort();
        }
        String core = node("p", "socks").getString("config").replace("10808", String.valueOf(socks));
        // Any running core is stopped first, then the rewritten config runs directly through
        // LibXray, without the service.
        libXray.LibXray.invoke("{\"method\":\"stopXray\"}");
        libXray.LibXray.invoke(new JSONObject().put("method", "runXray").put("payload", new JSONObject().put("xrayJson", core)).toString());
        app.tunnel.Target target = app.tunnel.ProbeTargets.FALLBACK_TARGET;
        // /generate_204 through the socks inbound gives ok, /other gives probe_status_404, and an
        // empty host fails already at socks_handshake.
        assertEquals("ok", probe(socks, target.host, target.port, "/generate_204"));
        assertEquals("probe_status_404", probe(socks, target.host, target.port, "/other"));
        assertEquals("socks_handshake", probe(socks, "", 443, "/generate_204"));
        libXray.LibXray.invoke("{\"method\":\"stopXray\"}");
        // failureKindOf maps a socks handshake failure to CORE_FAIL and a wrong probe status to
        // TUNNEL_FAIL.
        assertEquals(app.tunnel.ProbeVerdict.CORE_FAIL, TunnelUtil.failureKindOf("socks_handshake"));
        assertEquals(app.tunnel.ProbeVerdict.TUNNEL_FAIL, TunnelUtil.failureKindOf("probe_status_404"));
    }

    private static String probe(int socks, String host, int port, String path) {
        // The deadline is 3 s past elapsedRealtime; call's result is cast to ProbeOutcome and its
        // code returned.
        return ((app.tunnel.ProbeOutcome) new app.tunnel.ConnectivityProbe(new java.util.ArrayList<>(), socks, "t",
                new java.util.concurrent.atomic.AtomicReference<>(""), host, port, "", "", false, path, false,
                android.os.SystemClock.elapsedRealtime() + 3000).call()).code;
    }
}
