/*
 * Checks the rules under the VPN start path: how vpn.start arguments become a TunnelConfig and
 * survive a round trip through its JSON form, which fallbacks and clamps apply, that equal
 * TunnelStatus values hash alike, and when ConnectionSupervisor counts a retry as an automatic
 * cycle. The last test runs TalrovoVpnService under Robolectric and fakes the uplink's network
 * capabilities to switch counting off and on.
 */
package app.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import ru.talrovo.app.vpn.TalrovoVpnService;
import io.flutter.plugin.common.MethodCall;

/** The rules the VPN jobs rest on: the start config and its stored form, which retries count towards the storm stop. */
@RunWith(RobolectricTestRunner.class)
public class TunnelRulesTest {
    /**
     * Parses start arguments as a vpn.start MethodCall carries them; a null answer means they were
     * refused.
     */
    static TunnelConfig parse(Map<String, Object> args) {
        return VpnController.parseConfig(new MethodCall("vpn.start", args));
    }

    /**
     * A full node map whose lap is built from its tag, so two nodes differ in more than the tag.
     */
    static Map<String, Object> node(String tag, String config) {
        Map<String, Object> n = new HashMap<>();
        n.put("tag", tag);
        n.put("variant", "v");
        n.put("lap", "l" + tag);
        n.put("net", "cell");
        n.put("config", config);
        return n;
    }

    @Test
    public void storedConfigReadsBackAsSent() throws Exception {
        Map<String, Object> tun = new HashMap<>();
        tun.put("nodes", Arrays.asList(node("a", "{}"), node("b", "{\"x\":1}")));
        tun.put("mtu", 1400);
        tun.put("ipv4", "10.1.0.1");
        tun.put("ipv4Prefix", 24);
        tun.put("ipv6Enabled", true);
        tun.put("ipv6", "fd00::1");
        tun.put("ipv6Prefix", 64);
        tun.put("dns", "10.1.0.2");
        tun.put("sessionName", "S");
        tun.put("coreDebugLog", true);
        // The blank entry is dropped while parsing, as the allowedApps assertion below shows.
        tun.put("allowedApps", Arrays.asList("a.b", ""));
        tun.put("disallowedApps", Collections.singletonList("c.d"));
        tun.put("texts", Collections.singletonMap("title", "T"));
        tun.put("switch", "sw");
        tun.put("loc", "ru");
        TunnelConfig sent = parse(Collections.singletonMap("tun", tun));
        // toJson followed by parseConfigOrNull gives back an equal config, so every field set
        // above survives the stored form.
        assertEquals(sent, TunnelUtil.parseConfigOrNull(sent.toJson().toString()));
        assertEquals(Collections.singletonList("a.b"), sent.allowedApps);
    }

    @Test
    public void startArgumentsFallBackAsTheCodeSays() throws Exception {
        // A node with an empty config leaves nothing usable, and parse answers null.
        assertNull(parse(Collections.singletonMap("tun", Collections.singletonMap("nodes", Collections.singletonList(node("a", ""))))));
        Map<String, Object> args = new HashMap<>();
        // A top-level config with no nodes list is taken as a single node tagged n1.
        args.put("config", "{}");
        Map<String, Object> tun = new HashMap<>();
        // A double mtu and a string ipv6Enabled are not accepted: they fall back to 1500 and
        // false.
        tun.put("mtu", 1400.0);
        tun.put("ipv6Enabled", "true");
        args.put("tun", tun);
        TunnelConfig single = parse(args);
        assertEquals(Arrays.asList("n1", "{}", 1500, false), Arrays.asList(single.nodes.get(0).tag,
                single.nodes.get(0).coreConfigJson, single.mtu, single.ipv6Enabled));
        // The stored form is clamped on the way back.
        TunnelConfig back = TunnelUtil.parseConfigOrNull(single.toJson().put("mtu", 100).put("ipv4Prefix", 40).toString());
        // mtu 100 is raised to 576 and ipv4Prefix 40 lowered to 32, the longest IPv4 prefix.
        assertEquals(Arrays.asList(576, 32), Arrays.asList(back.mtu, back.ipv4Prefix));
        // Unparsable JSON answers null rather than throwing.
        assertNull(TunnelUtil.parseConfigOrNull("{broken"));
    }

    @Test
    public void aStatusWithNoNodeChosenYetHashesLikeItsEqual() {
        // Two statuses built from identical arguments, with nulls where later state would go;
        // equal values must give equal hash codes.
        TunnelStatus a = new TunnelStatus(ConnState.CONNECTING, TunnelStep.NONE, "", "", null, null, null, 0, 0, -1, false, "", null, 0);
        TunnelStatus b = new TunnelStatus(ConnState.CONNECTING, TunnelStep.NONE, "", "", null, null, null, 0, 0, -1, false, "", null, 0);
        assertEquals(a.hashCode(), b.hashCode());
    }

    /**
     * Sets the same capabilities on every network the shadow ConnectivityManager knows; with
     * validated false they are empty, so no network offers checked internet.
     */
    static void uplink(Context app, boolean validated) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (validated) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        for (Network n : cm.getAllNetworks()) shadowOf(cm).setNetworkCapabilities(n, caps);
    }

    @Test
    public void retriesWithoutAUsableUplinkDoNotCountTowardsTheStorm() {
        // create() alone runs onCreate, which is enough to reach the service's commandQueue
        // without starting a tunnel.
        ServiceController<TalrovoVpnService> svc = Robolectric.buildService(TalrovoVpnService.class).create();
        ConnectionSupervisor sup = svc.get().commandQueue;
        Context app = RuntimeEnvironment.getApplication();
        uplink(app, false);
        // Ten failed retries with no validated uplink: autoCycles stays 0, the state stays
        // CONNECTING and the next retry is set 30 s out.
        for (int i = 0; i < 10; i++) sup.retryLater("tun_failed", "x");
        assertEquals(Arrays.asList(0, ConnState.CONNECTING, 30000L),
                Arrays.asList(sup.autoCycles, TunnelStateHolder.state.stage, TunnelStateHolder.state.retryInMs));
        uplink(app, true);
        // One retry once the uplink is validated counts, bringing autoCycles to 1.
        sup.retryLater("tun_failed", "x");
        assertEquals(1, sup.autoCycles);
        // Destroying the service keeps it from reaching into later tests.
        svc.destroy();
    }
}
