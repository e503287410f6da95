/*
 * Drives MainActivity through a Robolectric Host console. Each test feeds text lines such as call,
 * result, permission, intent, tap, network and finish, then compares the reply, dart, event, error
 * and notImplemented lines the host printed. The run helper records the printed count before its
 * lines and returns only what they added, so each assertion sees one step's output alone. A fresh
 * Host is started before every test, and its activity is finished afterwards unless it is already
 * destroyed.
 */
package ru.talrovo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The platform jobs as Dart reaches them through MainActivity's channels. */
@RunWith(RobolectricTestRunner.class)
public class PlatformJobsTest {
    private Host host;

    @Before
    public void start() {
        // The host prints to System.out, so its console lines also appear in the test log; start()
        // returns the host itself, which is why it can be assigned directly.
        host = new Host(System.out).start();
    }

    @After
    public void finish() throws Exception {
        // Some tests already send finish themselves; this check keeps finish from being sent to an
        // activity that is already destroyed.
        if (!host.activity.isDestroyed()) host.command("finish");
    }

    /** Runs console lines and returns what they printed, one line each. */
    private String run(String... lines) throws Exception {
        // printedCount marks where the output stood; printedSince returns what came after that
        // mark, joined with newlines, so an empty string means the lines printed nothing.
        int from = host.printedCount();
        for (String line : lines) host.command(line);
        return host.printedSince(from);
    }

    @Test
    public void linkIntentsReachDartOnStartAndWhileRunning() throws Exception {
        // The incoming VIEW link is forwarded to Dart as links.incoming with its URL JSON-escaped,
        // which is why the expected text shows slashes as \/.
        assertEquals("dart talrovo/links links.incoming {\"url\":\"https:\\/\\/example.org\\/x\"}",
                run("intent android.intent.action.VIEW https://example.org/x"));
        // A VIEW intent with an empty Uri, and a console intent with no URL, must print nothing,
        // so the printed counts before and after are compared instead of text.
        int printed = host.printedCount();
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.EMPTY));
        host.command("intent android.intent.action.VIEW");
        assertEquals(printed, host.printedCount());
        // a cold start with a link and a notification tap loses neither, whatever the last Dart said
        run("call talrovo/notify notify.clicksReady", "finish");
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("talrovo://open")).putExtra("ru.talrovo.notify.id", 7));
        // The launched activity's startup is pumped briefly; the whole history from 0 is searched
        // because the link line can come among other startup output.
        host.pump(50);
        assertTrue(host.printedSince(0).contains("dart talrovo/links links.incoming {\"url\":\"talrovo:\\/\\/open\"}"));
        // Id 7 was parked until clicksReady; its route is null because the intent carried only the
        // id extra.
        assertEquals("reply talrovo/notify notify.clicksReady {\"id\":7,\"route\":null}", run("call talrovo/notify notify.clicksReady"));
    }

    @Test
    public void pickedImageAnswersNameAndBytesUpToReadLimit() throws Exception {
        // Six bytes are written but readLimit 4 asks for four, so bytes answers [1,2,3,4]; the
        // name is the temp file's name as PickedFiles reports it in _display_name, and -1 is
        // RESULT_OK.
        File file = File.createTempFile("pic", ".png");
        Files.write(file.toPath(), new byte[] {1, 2, 3, 4, 5, 6});
        assertEquals("reply talrovo/platform attachments.pickImage {\"picked\":true,\"name\":\"" + file.getName() + "\",\"bytes\":[1,2,3,4]}",
                run("call talrovo/platform attachments.pickImage {\"readLimit\":4}", "result 37123 -1 " + PickedFiles.uri(file)));
        file.delete();
    }

    @Test
    public void pickCancelledReplacedOrUnreadableAnswersAsTheCodeSays() throws Exception {
        // Result code 0, RESULT_CANCELED, answers picked false.
        assertEquals("reply talrovo/platform attachments.pickImage {\"picked\":false}",
                run("call talrovo/platform attachments.pickImage", "result 37123 0"));
        // A second pickImage while one is open answers the first with picked false; the second
        // stays open, and the next result line answers it.
        assertEquals("reply talrovo/platform attachments.pickImage {\"picked\":false}",
                run("call talrovo/platform attachments.pickImage", "call talrovo/platform attachments.pickImage"));
        // PickedFiles.openFile throws FileNotFoundException for the missing path, so the open pick
        // is answered with an attachment_read error that names the exception.
        assertEquals("error talrovo/platform attachments.pickImage attachment_read FileNotFoundException",
                run("result 37123 -1 content://host.files/no/such/file.png"));
        // Once the pick is answered nothing is waiting, so the same result prints nothing.
        assertEquals("", run("result 37123 -1 content://host.files/no/such/file.png"));
    }

    @Test
    public void notifyPermissionShowCancelAndAccess() throws Exception {
        // The denied permission answer replies false, and a later granted answer replies true.
        assertEquals("reply talrovo/notify notify.requestPermission false",
                run("call talrovo/notify notify.requestPermission", "permission 37122 denied"));
        assertEquals("reply talrovo/notify notify.requestPermission true",
                run("call talrovo/notify notify.requestPermission", "permission 37122 granted"));
        // The first shown notification gets id 1, and the notifications command prints it as id,
        // channel and title | body.
        assertEquals("reply talrovo/notify notify.show {\"posted\":true,\"id\":1,\"reason\":null}\nnotification 1 promo Hi | there",
                run("call talrovo/notify notify.show {\"channel\":\"promo\",\"title\":\"Hi\",\"body\":\"there\",\"tag\":\"t\"}", "notifications"));
        // Cancelling by tag t replies with the cancelled id 1, and notifications then prints
        // nothing, so the notification is gone.
        assertEquals("reply talrovo/notify notify.cancel 1", run("call talrovo/notify notify.cancel {\"tag\":\"t\"}", "notifications"));
        // After the grant above, access reports granted, enabled and no blocked channel, with
        // canAsk false.
        assertEquals("reply talrovo/notify notify.access {\"granted\":true,\"enabled\":true,\"serviceBlocked\":false,\"promoBlocked\":false,\"canAsk\":false}",
                run("call talrovo/notify notify.access"));
    }

    @Test
    public void notifyShowRefusesWithoutPermissionOrChannel() throws Exception {
        // Without the POST_NOTIFICATIONS grant, show refuses with permission_denied, yet ids still
        // advance: the next refusal gets id 2.
        assertEquals("reply talrovo/notify notify.show {\"posted\":false,\"id\":1,\"reason\":\"permission_denied\"}",
                run("call talrovo/notify notify.show {\"title\":\"a\"}"));
        shadowOf(host.app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // With permission granted but the promo channel deleted, show fails on the channel
        // instead.
        host.app.getSystemService(NotificationManager.class).deleteNotificationChannel("promo");
        assertEquals("reply talrovo/notify notify.show {\"posted\":false,\"id\":2,\"reason\":\"channel_missing\"}",
                run("call talrovo/notify notify.show {\"channel\":\"promo\"}"));
    }

    @Test
    public void tappedNotificationIsParkedUntilClicksReadyThenSent() throws Exception {
        shadowOf(host.app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // The two notifications get ids 1 and 2; the first carries route /news/1.
        run("call talrovo/notify notify.show {\"title\":\"a\",\"route\":\"/news/1\"}", "call talrovo/notify notify.show {\"title\":\"b\"}");
        // A tap before clicksReady prints nothing, because the click is parked.
        assertEquals("", run("tap 1"));
        // clicksReady hands back the parked click with its route; a later tap goes straight to
        // Dart as notify.click.
        assertEquals("reply talrovo/notify notify.clicksReady {\"id\":1,\"route\":\"\\/news\\/1\"}", run("call talrovo/notify notify.clicksReady"));
        assertEquals("dart talrovo/notify notify.click {\"id\":2,\"route\":null}", run("tap 2"));
    }

    @Test
    public void parkedClickOlderThanTwoMinutesIsDropped() throws Exception {
        // A click is parked by giving the activity an intent with only an id; 121 seconds of
        // main-looper time then pass, over two minutes, so clicksReady answers null.
        host.controller.newIntent(new Intent().putExtra("ru.talrovo.notify.id", 5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals("reply talrovo/notify notify.clicksReady null", run("call talrovo/notify notify.clicksReady"));
    }

    @Test
    public void pushAnswersNoKeysAndForgets() throws Exception {
        // push.token answers a null token with reason no_keys, and push.forget replies null.
        assertEquals("reply talrovo/push push.token {\"token\":null,\"reason\":\"no_keys\"}\nreply talrovo/push push.forget null",
                run("call talrovo/push push.token", "call talrovo/push push.forget"));
    }

    @Test
    public void netQueriesAndWatchedChangesReachDart() throws Exception {
        // With the default network, state, metered and snapshot all name cell; the snapshot is
        // matched only as digits followed by #cell and three more # fields.
        String out = run("call talrovo/platform net.state", "call talrovo/platform net.metered", "call talrovo/platform net.snapshot");
        assertTrue(out, out.contains("net.state {\"known\":true,\"transport\":\"cell\"") && out.contains("\"uplinks\":\"cell\""));
        assertTrue(out, out.contains("net.metered {\"known\":true,") && out.contains("\"offline\":false}"));
        assertTrue(out, out.matches("(?s).*net.snapshot \"\\d+#cell###\".*"));
        // After the events channel is listened to and net.watch is called, network changes arrive
        // as event lines.
        run("listen talrovo/net/events", "call talrovo/platform net.watch");
        // Turning the network off sends an empty-string event, and metered then reports unknown,
        // offline and an empty transport.
        assertEquals("event talrovo/net/events \"\"\nreply talrovo/platform net.metered {\"known\":false,\"metered\":false,\"dataSaver\":false,\"transport\":\"\",\"offline\":true}",
                run("network off", "call talrovo/platform net.metered"));
        // After network on, the event snapshot names wifi.
        assertTrue(run("network on").matches("event talrovo/net/events \"\\d+#wifi###\""));
        // After net.unwatch, network off prints nothing, so the only line is the unwatch reply.
        assertEquals("reply talrovo/platform net.unwatch true", run("call talrovo/platform net.unwatch", "network off"));
    }

    @Test
    public void identityReadBrandAndForm() throws Exception {
        // identity.read runs first, and wait 300 gives it time before brand and form; only
        // fragments of each reply are checked, leaving ids and the home package unpinned.
        String out = run("call talrovo/platform identity.read", "wait 300", "call talrovo/platform identity.brand", "call talrovo/platform identity.form");
        assertTrue(out, out.contains("identity.read {\"androidId\":") && out.contains("\"sdkInt\":35,") && out.contains("\"brand\":\"examplebrand\"}"));
        assertTrue(out, out.contains("reply talrovo/platform identity.brand {\"brand\":\"examplebrand\"}"));
        assertTrue(out, out.contains("identity.form {\"leanback\":false,") && out.contains("\"homePackage\":"));
    }

    @Test
    public void autostartSettingsAndClock() throws Exception {
        // The replies come in call order; setBootStart false read back by getBootStart gives
        // false, and read with no stored consent gives consent_unknown. clock.info has no
        // auto-time values, and clock.set answers notImplemented.
        assertEquals("reply talrovo/platform autostart.write {\"ok\":true}\n"
                + "reply talrovo/platform autostart.setBootStart {\"ok\":true}\n"
                + "reply talrovo/platform autostart.getBootStart {\"enabled\":false}\n"
                + "reply talrovo/platform autostart.markDecided {\"ok\":true}\n"
                + "reply talrovo/platform autostart.read {\"requested\":true,\"decided\":true,\"systemAllows\":false,\"reason\":\"consent_unknown\"}\n"
                + "reply talrovo/platform autostart.openVpnSettings {\"opened\":true}\n"
                + "reply talrovo/platform clock.info {\"autoTime\":null,\"autoTimeZone\":null,\"canSet\":false}\n"
                + "notImplemented talrovo/platform clock.set",
                run("call talrovo/platform autostart.write {\"enabled\":true}", "call talrovo/platform autostart.setBootStart {\"enabled\":false}",
                        "call talrovo/platform autostart.getBootStart", "call talrovo/platform autostart.markDecided",
                        "call talrovo/platform autostart.read", "call talrovo/platform autostart.openVpnSettings",
                        "call talrovo/platform clock.info", "call talrovo/platform clock.set"));
        // openVpnSettings really started the VPN settings activity, as the shadow application
        // records.
        assertEquals("android.settings.VPN_SETTINGS", shadowOf(host.app).getNextStartedActivity().getAction());
    }

    @Test
    public void autostartReadReasonFollowsStoredConsentAndAlwaysOn() throws Exception {
        // The reason follows the talrovo.tunnel preferences in order: consentGranted false gives
        // no_consent, true without alwaysOnSelf gives always_on_unknown, and alwaysOnSelf true
        // gives systemAllows true with an empty reason; commit writes each value before the call.
        host.app.getSharedPreferences("talrovo.tunnel", 0).edit().putBoolean("consentGranted", false).commit();
        assertTrue(run("call talrovo/platform autostart.read").endsWith("\"systemAllows\":false,\"reason\":\"no_consent\"}"));
        host.app.getSharedPreferences("talrovo.tunnel", 0).edit().putBoolean("consentGranted", true).commit();
        assertTrue(run("call talrovo/platform autostart.read").endsWith("\"systemAllows\":false,\"reason\":\"always_on_unknown\"}"));
        host.app.getSharedPreferences("talrovo.tunnel", 0).edit().putBoolean("alwaysOnSelf", true).commit();
        assertTrue(run("call talrovo/platform autostart.read").endsWith("\"systemAllows\":true,\"reason\":\"\"}"));
    }

    @Test
    public void destroyAnswersOpenRequestsAndDetachesChannels() throws Exception {
        // Three requests are left open on purpose.
        run("call talrovo/platform attachments.pickImage", "call talrovo/notify notify.requestPermission", "call talrovo/vpn vpn.consent");
        // Finishing answers each open request: pick with picked false, permission with false, and
        // consent as aborted with waitedMs -1.
        String out = run("finish");
        assertTrue(out, out.contains("reply talrovo/platform attachments.pickImage {\"picked\":false}"));
        assertTrue(out, out.contains("reply talrovo/notify notify.requestPermission false"));
        assertTrue(out, out.contains("reply talrovo/vpn vpn.consent {\"outcome\":\"aborted\",\"waitedMs\":-1}"));
        // After destroy, notify and platform calls answer notImplemented, so the channels no
        // longer reach their handlers.
        assertEquals("notImplemented talrovo/notify notify.access\nnotImplemented talrovo/platform clock.info",
                run("call talrovo/notify notify.access", "call talrovo/platform clock.info"));
    }
}
