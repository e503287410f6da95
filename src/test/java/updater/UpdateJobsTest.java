/*
 * Drives the update.* methods on the talrovo/platform channel through a Host, as Dart calls them,
 * with the download worker running in process. Each test gets a fresh Host and a ServedFile whose
 * url, data and sha256 feed the specs, and tearDown stops its server. spec builds the arguments
 * that update.start and update.status take, all pointing at files/updates/update.apk. awaitState
 * polls update.status until the wanted state is reached. The tests cover a download to "ready"
 * with its checksum file and notification, failures by hash, size and free space, and the
 * keep/new/replace policy for repeated starts. They also cover update.reset and bad_args for an
 * incomplete spec.
 */
package updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.os.Looper;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.dart.DartExecutor;
import ru.talrovo.app.Host;
import ru.talrovo.app.ServedFile;

/** update.* on talrovo/platform as Dart calls them, with the download worker run by the work stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    private Host host;
    private ServedFile served;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Host output goes to a null stream so test logs stay quiet.
        host = new Host(new PrintStream(OutputStream.nullOutputStream())).start();
        served = new ServedFile(0, 200_000);
        dir = new File(host.app.getFilesDir(), "updates");
    }

    @After
    public void tearDown() {
        // Uses served rather than the field's first value, so the reset test's replacement server
        // is the one stopped.
        served.server.stop(0);
    }

    private Map call(String method, Map args) throws Exception {
        DartExecutor.Reply reply = host.call("talrovo/platform", method, args);
        // Every reply must be success. Refusals such as bad_args therefore come back inside the
        // map, as ok=false with an error.
        assertEquals("success", reply.kind);
        return (Map) reply.value;
    }

    private Map spec(String version, String sha256, long size) {
        Map args = new HashMap();
        args.put("url", served.url);
        args.put("version", version);
        args.put("sha256", sha256);
        args.put("size", size);
        args.put("dir", dir.getPath());
        // A fixed name means the worker's files are update.apk, update.apk.part and
        // update.apk.sha256 in dir.
        args.put("fileName", "update.apk");
        return args;
    }

    private Map awaitState(Map spec, String state) throws Exception {
        Map status = null;
        // Runs at most 200 rounds of 50 ms pumping, about 10 s. status starts null so
        // update.status is asked at least once, and a timeout fails on the last state seen.
        for (int i = 0; i < 200 && (status == null || !state.equals(status.get("state"))); i++) {
            host.pump(50);
            status = call("update.status", spec);
        }
        assertEquals(state, status.get("state"));
        return status;
    }

    @Test
    public void startDownloadsToReadyAndPostsTheNotification() throws Exception {
        // The ready notification checked below can only be posted with this permission granted.
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The device has been up a while: the first 6 s after boot keep the ready notification silent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // With no network the work cannot run yet, so status stays waiting until the network
        // returns.
        host.network(false);
        // Upper-case hex from Dart must still verify.
        Map spec = spec("2.0", served.sha256.toUpperCase(Locale.ROOT), served.data.length);
        // The mandatory flag is read back later from the stored status.
        spec.put("mandatory", true);
        Map started = call("update.start", spec);
        assertEquals("new", started.get("policy"));
        assertEquals("waiting", call("update.status", spec).get("state"));

        host.network(true);
        Map ready = awaitState(spec, "ready");
        File file = new File(dir, "update.apk");
        assertEquals(file.getAbsolutePath(), ready.get("path"));
        assertArrayEquals(served.data, Files.readAllBytes(file.toPath()));
        // The checksum file holds served.sha256 as given, not the upper-case form passed in the
        // spec.
        assertEquals(served.sha256, new String(Files.readAllBytes(new File(dir, "update.apk.sha256").toPath())));
        // Per the comment above, 2000002 is the ready notification.
        assertNotNull(shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(2000002));
        // Without a spec the stored one answers, with its version and mandatory flag.
        Map stored = call("update.status", null);
        assertEquals("ready", stored.get("state"));
        assertEquals("2.0", stored.get("version"));
        assertEquals(true, stored.get("mandatory"));
    }

    @Test
    public void wrongHashSizeOrSpaceFailsWithItsReason() throws Exception {
        // The value is 64 valid hex characters, but not the digest of the served data.
        Map badHash = spec("2.0", "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef", served.data.length);
        call("update.start", badHash);
        assertEquals("hash_mismatch", awaitState(badHash, "failed").get("reason"));
        assertTrue(call("update.status", null).get("lastError").toString().startsWith("sha256"));
        // After a hash failure neither the partial nor the final file is kept.
        assertTrue(!new File(dir, "update.apk.part").exists() && !new File(dir, "update.apk").exists());

        // The declared size is one byte more than what the server sends.
        Map badSize = spec("2.1", served.sha256, served.data.length + 1);
        call("update.start", badSize);
        assertEquals("size_mismatch", awaitState(badSize, "failed").get("reason"));

        // 1L << 50 bytes is 2^30 MB (1,073,741,824), which still fits the Integer needMb and is
        // far above any free space.
        Map noSpace = spec("2.2", served.sha256, 1L << 50);
        call("update.start", noSpace);
        Map failed = awaitState(noSpace, "failed");
        assertEquals("no_space", failed.get("reason"));
        assertTrue((Integer) failed.get("needMb") > (Integer) failed.get("freeMb"));
    }

    @Test
    public void sameReleaseKeepsTheWorkANewReleaseReplacesIt() throws Exception {
        // Offline, each start finds the previous work still waiting, which is what the policy
        // answers depend on.
        host.network(false);
        Map first = spec("2.0", served.sha256, served.data.length);
        first.put("network", "unmetered");
        assertEquals("new", call("update.start", first).get("policy"));
        assertEquals("keep", call("update.start", first).get("policy"));
        // A waiting unmetered work is widened to any network, and not narrowed again.
        first.remove("network");
        // Dropping "network" widens the waiting unmetered work to any network, which needs a
        // replace.
        assertEquals("replace", call("update.start", first).get("policy"));
        first.put("network", "unmetered");
        Map kept = call("update.start", first);
        assertEquals("keep", kept.get("policy"));
        assertEquals("any", kept.get("network"));
        first.put("kick", true);
        // kick forces a replace even though the spec is unchanged.
        assertEquals("replace", call("update.start", first).get("policy"));

        Map next = spec("2.1", served.sha256, served.data.length);
        assertEquals("replace", call("update.start", next).get("policy"));
        assertEquals("waiting", call("update.status", next).get("state"));
        // The old release's spec reads as none once the new release has replaced its work.
        assertEquals("none", call("update.status", first).get("state"));
    }

    @Test
    public void resetCancelsTheDownloadAndClearsEverything() throws Exception {
        served.server.stop(0);
        // A 3,000,000-byte file keeps the download running long enough to reset it mid-way.
        served = new ServedFile(0, 3_000_000);
        Map spec = spec("2.0", served.sha256, served.data.length);
        call("update.start", spec);
        awaitState(spec, "running");
        Map args = new HashMap();
        args.put("dir", dir.getPath());
        args.put("wipe", true);
        // Waits up to 2_000 for the part file to have bytes, so the reset removes a real partial
        // download. The result is not asserted.
        host.until(2_000, () -> new File(dir, "update.apk.part").length() > 0);
        Map reset = call("update.reset", args);
        assertEquals(true, reset.get("ok"));
        assertTrue((Integer) reset.get("removed") >= 1);
        host.pump(300);
        // wipe=true must leave the directory empty, including the checksum and part files.
        assertEquals(0, dir.listFiles().length);
        Map status = call("update.status", spec);
        assertEquals("none", status.get("state"));
        // Reset also zeroes the attempt count and clears lastError, not only the files.
        assertEquals(0, status.get("attempts"));
        assertNull(status.get("lastError"));
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        assertNull(shadowOf(nm).getNotification(2000001));
        assertNull(shadowOf(nm).getNotification(2000002));
    }

    @Test
    public void startWithoutAFullSpecIsBadArgs() throws Exception {
        Map noUrl = spec("2.0", served.sha256, 1);
        noUrl.remove("url");
        // Both a null argument map and a spec without url must be refused the same way.
        for (Map args : new Map[] {null, noUrl}) {
            Map answer = call("update.start", args);
            assertEquals(false, answer.get("ok"));
            assertEquals("bad_args", answer.get("error"));
        }
        // Neither refused start stored a spec, so the stored status is none.
        assertEquals("none", call("update.status", null).get("state"));
    }
}
