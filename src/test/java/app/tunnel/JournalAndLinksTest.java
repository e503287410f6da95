/*
 * Drives the talrovo/vpn channel through Host as Dart would and checks the answers: share links
 * turned into outbounds or error codes, the service journal read whole and as pages, the
 * capability report and the last-stop record. Before each test the journal statics are reset and
 * the log directory emptied, so lines from earlier tests cannot show up. The journal tests write
 * through JournalLog or ServiceJournal.append and read back through vpn.journal and
 * vpn.journalSince, showing how rotation, the shipped mark and a live event listener shape the
 * pages.
 */
package app.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.XrayBridge;
import io.flutter.embedding.engine.dart.DartExecutor;
import ru.talrovo.app.Host;
import ru.talrovo.app.ShadowVpnBuilder;
import ru.talrovo.app.vpn.TalrovoVpnService;

/** vpn.shareLinks, vpn.journal, vpn.journalSince, vpn.caps and vpn.lastStop through talrovo/vpn, and the journal's rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class JournalAndLinksTest {
    /**
     * A minimal core config with a single socks inbound, used as the only node's config in the
     * start tests.
     */
    static final String NODE = "{\"inbounds\":[{\"tag\":\"socks-in\",\"protocol\":\"socks\",\"port\":10808}]}";
    Host host;
    Context app;

    @Before
    public void setUp() throws Exception {
        // The journal's statics outlive a test's application: start each test with no journal.
        synchronized (ServiceJournal.lock) {
            // The open writer is closed before the field is cleared, so its file is not left open
            // between tests.
            if (ServiceJournal.journalWriter != null) ServiceJournal.journalWriter.close();
            ServiceJournal.journalWriter = null;
        }
        ServiceJournal.appContext = null;
        // -1 clears the cached shipped mark and check time; a later test resets shippedAtMs the
        // same way before writing a new mark to preferences.
        ServiceJournal.shippedAtMs = -1;
        ServiceJournal.lastCheckedMs = -1;
        // Output goes nowhere: these tests read results from the returned Reply, not from the
        // console.
        host = new Host(new PrintStream(OutputStream.nullOutputStream())).start();
        app = host.app;
        // Deleting after start removes whatever the launch or earlier tests left in the log
        // directory.
        for (File f : ServiceJournal.getLogDir(app).listFiles()) f.delete();
    }

    /**
     * Fails unless the call was answered with success; the method name is the assertion message,
     * so a failure names the call.
     */
    Object call(String method, Object args) throws Exception {
        DartExecutor.Reply r = host.call("talrovo/vpn", method, args);
        assertEquals(method, "success", r.kind);
        return r.value;
    }

    @SuppressWarnings("unchecked")
    List<String> since() throws Exception {
        // journalSince answers a map; only its lines list is taken here.
        return (List<String>) ((Map<String, Object>) call("vpn.journalSince", null)).get("lines");
    }

    @Test
    public void shareLinksAnswerAnOutboundOrACodeInTheirPlaces() throws Exception {
        // Four entries, a well-formed vless link, one the core cannot parse, a blank string and an
        // integer, to show each gets a result in its own place.
        List<?> out = (List<?>) call("vpn.shareLinks", Collections.singletonMap("links", Arrays.asList(
                "vless://11111111-2222-3333-4444-555555555555@example.org:443?security=tls&type=ws#v", "vless://broken", " ", 42)));
        // One result per input, in input order.
        assertEquals(4, out.size());
        assertNull(((Map<?, ?>) out.get(0)).get("code"));
        assertEquals("vless", new JSONObject((String) ((Map<?, ?>) out.get(0)).get("outbound")).getString("protocol"));
        // A link the core refuses, a blank one and a non-string each keep their place with a code.
        for (Object r : out.subList(1, 4)) {
            assertEquals(Arrays.asList(null, "core_cfg_parse"), Arrays.asList(((Map<?, ?>) r).get("outbound"), ((Map<?, ?>) r).get("code")));
        }
        // Null arguments answer an empty list rather than an error.
        assertEquals(Collections.emptyList(), call("vpn.shareLinks", null));
    }

    @Test
    public void journalReadsBackTheRunsServiceLines() throws Exception {
        // Start arguments take the form tun.nodes, a list of maps each carrying a config string.
        Map<String, Object> tun = Collections.singletonMap("nodes", Collections.singletonList(Collections.singletonMap("config", NODE)));
        call("vpn.start", Collections.singletonMap("tun", tun));
        String text = "";
        // Polls up to 60 times, pumping about 50 ms each, until the service has written
        // series_start.
        for (int i = 0; i < 60 && !text.contains("series_start"); i++) {
            host.pump(50);
            text = (String) call("vpn.journal", null);
        }
        assertTrue(text, text.contains("service: onCreate") && text.contains("series_start"));
        List<String> lines = since();
        assertTrue(String.join("\n", lines).contains("service: onCreate"));
        // The first line of vpn.journal equals the first line of the journalSince page, so both
        // read from the same start of the journal.
        assertEquals(text.substring(0, text.indexOf('\n')), lines.get(0));
        call("vpn.stop", null);
        // Waits up to 5 s for the service instance to go, so the next test does not find it still
        // running.
        host.until(5_000, () -> TalrovoVpnService.instance == null);
    }

    @Test
    public void capsAnswerFromTheInstalledParts() throws Exception {
        // Cleared so vpn.caps cannot answer from a value left by an earlier call.
        VpnController.lastCaps = null;
        Map<?, ?> caps = (Map<?, ?>) call("vpn.caps", null);
        // Service, core and tun are all reported present with an empty detail, and coreVersion
        // must match what XrayBridge reports.
        assertEquals(Arrays.asList(true, true, true, ""), Arrays.asList(caps.get("service"), caps.get("core"), caps.get("tun"), caps.get("detail")));
        assertEquals(XrayBridge.getVersion(), caps.get("coreVersion"));
    }

    @Test
    public void lastStopReportsHowTheRunEndedAndAnOrphanedRun() throws Exception {
        // Without consent the run ends with consent_required and the service stops itself.
        Map<String, Object> tun = Collections.singletonMap("nodes", Collections.singletonList(Collections.singletonMap("config", NODE)));
        call("vpn.start", Collections.singletonMap("tun", tun));
        // Without this pump, until could return at once, since instance is still null before the
        // service is created.
        host.pump(500);
        host.until(9_500, () -> TalrovoVpnService.instance == null);
        Map<?, ?> stop = (Map<?, ?>) call("vpn.lastStop", null);
        // The record names the code, says the end was clean, that no run is desired, that the
        // service is down and no run was left open, and carries this process's launchSeq.
        assertEquals(Arrays.asList("consent_required", true, false, false, false, ServiceJournal.launchSeq),
                Arrays.asList(stop.get("code"), stop.get("clean"), stop.get("desired"), stop.get("serviceRunning"),
                        stop.get("pairMissing"), stop.get("stopLaunchSeq")));
        // A run an earlier process left open is reported once the orphans are reconciled.
        app.getSharedPreferences("talrovo.tunnel", 0).edit().putBoolean("runOpen", true).putString("runId", "r1")
                .putString("runBy", "boot").commit();
        // reconciled is reset so reconcileOrphans runs again in this process; the preferences
        // above mark a run r1, started by boot, as still open.
        TunnelRunTracker.reconciled = false;
        TunnelRunTracker.instance.reconcileOrphans(app);
        stop = (Map<?, ?>) call("vpn.lastStop", null);
        assertEquals(Arrays.asList(true, "r1", "boot"), Arrays.asList(stop.get("pairMissing"), stop.get("runId"), stop.get("runStartedBy")));
        // Clears the tracker's static state so later tests do not see this run.
        TunnelRunTracker.lastRunState = null;
    }

    @Test
    public void journalRotatesToOnePreviousFileAndSinceReadsBoth() throws Exception {
        // Starts the journal directly, without the service, so JournalLog lines land in
        // service.log.
        ServiceJournal.start(app);
        JournalLog.log("core_start_fail: first error", "info");
        char[] pad = new char[300];
        Arrays.fill(pad, 'x');
        // 900 lines of about 310 characters, roughly 280,000 bytes in all, push the file past its
        // rotation size.
        for (int i = 0; i < 900; i++) JournalLog.log("line " + i + " " + new String(pad), "info");
        File dir = ServiceJournal.getLogDir(app);
        // A single previous file is kept: service.log.1 and no further one.
        assertEquals(Arrays.asList("service.log", "service.log.1"), Arrays.asList(sorted(dir.list())));
        File previous = new File(dir, "service.log.1");
        // The previous file holds just over 256 KiB, the size at which it was rotated.
        assertTrue(previous.length() > 256 * 1024 && previous.length() < 257 * 1024);
        String[] text = ((String) call("vpn.journal", null)).split("\n");
        // The current file holds only about 55 of the lines, so this 200-line tail reaches back
        // into service.log.1 and ends with the newest line.
        assertEquals(200, text.length);
        assertTrue(text[199].contains("line 899 "));
        Map<?, ?> page = (Map<?, ?>) call("vpn.journalSince", null);
        List<?> lines = (List<?>) page.get("lines");
        // The first error is pinned ahead of the newest lines; the rest of the older file is dropped.
        assertEquals(300, lines.size());
        // The page opens with the pinned core_start_fail line and closes with the newest one
        // written.
        assertTrue(((String) lines.get(0)).contains("error") && ((String) lines.get(0)).contains("first error"));
        assertTrue(((String) lines.get(299)).contains("line 899 "));
        // File rotation does not set rotated; the lines lost from the older file are counted in
        // dropped instead.
        assertEquals(false, page.get("rotated"));
        assertTrue((Integer) page.get("dropped") > 0);
    }

    /**
     * Sorts in place and returns the same array, since File.list gives names in no set order.
     */
    static String[] sorted(String[] a) {
        Arrays.sort(a);
        return a;
    }

    @Test
    public void journalSinceFollowsTheShippedMarkAndTheLiveCursor() throws Exception {
        // appContext is set by hand because ServiceJournal.start is not called in this test.
        ServiceJournal.appContext = app;
        long now = System.currentTimeMillis();
        // Two lines, 5 s and 1 s in the past, either side of the mark written below at 3 s ago.
        ServiceJournal.append(app, now - 5000, "info", "#0001 s=0 old");
        ServiceJournal.append(app, now - 1000, "info", "#0002 s=0 new");
        SharedPreferences prefs = app.getSharedPreferences("talrovo.tunnel", 0);
        // With the mark at now - 3000, only the line at now - 1000 is newer, so the page holds new
        // but not old.
        prefs.edit().putLong("journalShippedAtMs", now - 3000).commit();
        Map<?, ?> page = (Map<?, ?>) call("vpn.journalSince", null);
        assertEquals(Arrays.asList(false, true, false), Arrays.asList(page.get("lines").toString().contains(" old"),
                page.get("lines").toString().contains(" new"), page.get("rotated")));
        // A mark ten minutes or more ahead means the clock stepped: it is dropped and the page is marked.
        ServiceJournal.shippedAtMs = -1;
        // An hour ahead is past the ten-minute limit, so the mark counts as a clock step.
        prefs.edit().putLong("journalShippedAtMs", now + 3600_000).commit();
        page = (Map<?, ?>) call("vpn.journalSince", null);
        // With the mark dropped the page starts from the beginning again: old is back, rotated is
        // true and the key is gone from preferences.
        assertEquals(Arrays.asList(true, true, false), Arrays.asList(page.get("lines").toString().contains(" old"),
                page.get("rotated"), prefs.contains("journalShippedAtMs")));
        // While Dart listens, new lines reach it as coreLog events and journalSince leaves them out.
        host.command("listen talrovo/vpn/events");
        // The pump lets the line reach the event listener before journalSince is asked.
        JournalLog.log("live line", "info");
        host.pump(200);
        // The live line is in the file, as vpn.journal shows, yet journalSince skips it while the
        // event stream is listened to.
        assertFalse(String.join("\n", since()).contains("live line"));
        assertTrue(((String) call("vpn.journal", null)).contains("live line"));
        host.command("cancel talrovo/vpn/events");
        // After cancel, journalSince includes the line it left out while listening.
        assertTrue(String.join("\n", since()).contains("live line"));
    }
}
