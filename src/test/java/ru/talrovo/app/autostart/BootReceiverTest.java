/*
 * Runs the boot receiver through real broadcasts under Robolectric and checks the verdict it logs.
 * Each test sets the inputs first: keys in the "talrovo.tunnel" and "talrovo.autostart" preference
 * files, the leanback feature, the VPN prepare result and, once, a registered VPN network. It then
 * sends a boot action and compares the last TalrovoBoot log line with the expected verdict. leftOn
 * puts every input for a start in place, so a test can change one input and get one verdict. The
 * first test also watches the VPN event channel through a Host until the started service reports
 * the connected stage, then stops it.
 */
package ru.talrovo.app.autostart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import ru.talrovo.app.Host;
import ru.talrovo.app.ShadowVpnBuilder;
import ru.talrovo.app.vpn.TalrovoVpnService;

/** BootReceiver as the manifest registers it: the boot broadcast, its verdicts and its log lines. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class BootReceiverTest {
    /** A config as vpn.start stores it (TunnelConfig.toJson), its node's core with a socks inbound. */
    static final String CONFIG = "{\"nodes\":[{\"tag\":\"n1\",\"coreConfig\":\"{'inbounds':[{'tag':'socks-in','protocol':'socks','port':10808}]}\"}],"
            + "\"ipv4\":\"172.19.0.1\",\"dns\":\"172.19.0.2\"}";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is Context.MODE_PRIVATE. Changing keys in these two files is how the tests steer each
     * verdict below.
     */
    final SharedPreferences tunnel = app.getSharedPreferences("talrovo.tunnel", 0);
    final SharedPreferences autostart = app.getSharedPreferences("talrovo.autostart", 0);

    /** A TV whose user left the tunnel on, with a saved config and consent the system still holds. */
    void leftOn() {
        // VpnService.prepare answers null when consent is already held. A non-null Intent, as
        // eachMissingPrecondition sets later, stands for a consent dialog still to show.
        ShadowVpnService.setPrepareResult(null);
        // With this feature on, every verdict carries form=leanback. Turning it off gives not_tv
        // form=none.
        shadowOf(app.getPackageManager()).setSystemFeature("android.software.leanback", true);
        // commit writes synchronously, so the values are in place before the broadcast that
        // follows.
        tunnel.edit().putBoolean("desired", true).putString("config", CONFIG).putBoolean("consentGranted", true).commit();
        autostart.edit().putBoolean("bootStart", true).commit();
    }

    /** Broadcasts the action to the receivers the manifest registers; answers BootReceiver's last TalrovoBoot line. */
    String boot(String action) {
        // Clearing first makes the last TalrovoBoot line belong to this broadcast. If the receiver
        // logs nothing, get(-1) throws and fails the test.
        ShadowLog.clear();
        app.sendBroadcast(new Intent(action));
        // Robolectric delivers the broadcast on the main looper, so onReceive runs only when the
        // looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TalrovoBoot");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void bootStartsTheTunnelTheUserLeftOn() throws Exception {
        Host host = new Host(new PrintStream(new ByteArrayOutputStream())).start();
        host.command("listen talrovo/vpn/events");
        // After this clear, offset 0 in printedSince covers only what was printed after listening
        // began.
        host.printed.clear();
        leftOn();
        assertEquals("boot_start=started form=leanback", boot(Intent.ACTION_BOOT_COMPLETED));
        Intent start = shadowOf(app).peekNextStartedService();
        assertEquals(TalrovoVpnService.class.getName(), start.getComponent().getClassName());
        assertEquals("ru.talrovo.app.vpn.START", start.getAction());
        // The default is true, so this passes only if the extra is present and false.
        assertFalse(start.getBooleanExtra("byUser", true));
        assertTrue(host.until(30_000, () -> host.printedSince(0).contains("\"stage\":\"connected\"")));
        // The summary line also went to the journal, which Dart reads as coreLog events.
        assertTrue(host.printedSince(0).contains("boot_start=started form=leanback"));
        host.command("call talrovo/vpn vpn.stop");
        host.pump(300);
    }

    @Test
    public void eachMissingPreconditionEndsInItsOwnVerdictWithoutStart() {
        leftOn();
        autostart.edit().putBoolean("bootStart", false).commit();
        assertEquals("boot_start=off form=leanback", boot(Intent.ACTION_BOOT_COMPLETED));
        autostart.edit().putBoolean("bootStart", true).commit();
        tunnel.edit().putBoolean("desired", false).commit();
        assertEquals("boot_start=was_down form=leanback", boot(Intent.ACTION_BOOT_COMPLETED));
        // A node without coreConfig counts as no config, even though the config string is present.
        tunnel.edit().putBoolean("desired", true).putString("config", "{\"nodes\":[{\"tag\":\"n1\"}]}").commit();
        assertEquals("boot_start=failed (no_config) form=leanback", boot(Intent.ACTION_BOOT_COMPLETED));
        tunnel.edit().putString("config", CONFIG).putBoolean("alwaysOnSelf", true).commit();
        assertEquals("boot_start=always_on form=leanback", boot(Intent.ACTION_BOOT_COMPLETED));
        // alwaysOnSelf is removed here, otherwise always_on would still be the answer instead of
        // the consent verdict.
        tunnel.edit().remove("alwaysOnSelf").putBoolean("consentGranted", false).commit();
        assertEquals("boot_start=no_consent (revoked) form=leanback", boot(Intent.ACTION_BOOT_COMPLETED));
        tunnel.edit().putBoolean("consentGranted", true).commit();
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        assertEquals("boot_start=no_consent (dialog_needed) form=leanback", boot(Intent.ACTION_BOOT_COMPLETED));
        // leftOn also puts the prepare result back to null, so the foreign VPN below is the only
        // missing precondition.
        leftOn();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Network 77 is registered as a connected TYPE_VPN network with TRANSPORT_VPN
        // capabilities: another VPN already holds the device.
        Network vpn = ShadowNetwork.newInstance(77);
        shadowOf(cm).addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(vpn, caps);
        assertEquals("boot_start=no_consent (foreign_vpn) form=leanback", boot(Intent.ACTION_BOOT_COMPLETED));
        // The foreign VPN stays registered, yet the verdict becomes not_tv once the device is no
        // longer a TV.
        shadowOf(app.getPackageManager()).setSystemFeature("android.software.leanback", false);
        assertEquals("boot_start=not_tv form=none", boot(Intent.ACTION_BOOT_COMPLETED));
        // getNextStartedService consumes the queue, so null means no broadcast in this test
        // started a service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void lockedBootOnlyLogsAndAThrowStaysInTheReceiver() {
        leftOn();
        // LOCKED_BOOT_COMPLETED reports state in one line, and the next line checks that it starts
        // nothing.
        assertEquals("boot: телефон перезагрузился, autostart=false consent=true", boot(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
        // Before the user unlocks, credential-encrypted preferences throw as on a device.
        ContextWrapper locked = new ContextWrapper(app) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                throw new IllegalStateException("locked");
            }
        };
        ShadowLog.clear();
        // onReceive is called directly so the throwing context reaches it. The test passes only if
        // the exception stays inside, logged as a WARN line with the exception's simple class
        // name.
        new BootReceiver().onReceive(locked, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        ShadowLog.LogItem warning = ShadowLog.getLogsForTag("TalrovoBoot").get(0);
        assertEquals(Log.WARN, warning.type);
        assertEquals("boot: IllegalStateException", warning.msg);
    }
}
