/*
 * Runs NoticePollWorker through the in-memory WorkManagerImpl under Robolectric, with the test
 * itself playing the Dart side. DartExecutor.onEntrypoint collects every engine the worker starts,
 * and the test then calls talrovo/poll methods on that engine as the entrypoint would. The tests
 * check four things. poll.context returns the work input, and poll.done finishes the work and
 * writes the verdict to the journal. An interrupted wait or a failing engine start ends in a retry
 * with the engine's handlers released. No engine starts while MainActivity's UI engine lives.
 */
package ru.talrovo.app.poll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.tunnel.ServiceJournal;
import app.tunnel.VpnController;
import io.flutter.embedding.engine.dart.DartExecutor;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.WorkInfo;
import androidx.work.Data;
import ru.talrovo.app.MainActivity;
import androidx.work.OneTimeWorkRequest;
import androidx.work.impl.WorkContinuationImpl;
import androidx.work.impl.WorkManagerImpl;

/** The headless notice poll as WorkManager runs it, with the test playing the bundle's entrypoint. */
@RunWith(RobolectricTestRunner.class)
public class NoticePollWorkerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Engines may be added from the worker's thread while until reads the list on the test thread.
     */
    private final List<DartExecutor> engines = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // active is static and outlives a test. Resetting it keeps one test's activity or worker
        // from deciding the next.
        NoticePollWorker.active = false;
        DartExecutor.onEntrypoint = engines::add;
    }

    @After
    public void tearDown() {
        // The hook is static too. Clearing it stops this class's collector from capturing engines
        // in other test classes.
        DartExecutor.onEntrypoint = null;
    }

    private void enqueue(Map input) throws InterruptedException {
        OneTimeWorkRequest.Builder request = new OneTimeWorkRequest.Builder(NoticePollWorker.class);
        // The input map is set straight on the WorkSpec, and the next step enqueues the request as
        // unique work named "poll".
        request.workSpec.input = new Data(input);
        new WorkContinuationImpl(WorkManagerImpl.getInstance(app), "poll", 1, Collections.singletonList(request.build()), 0).enqueue();
        WorkManagerImpl.runDue();
    }

    private WorkInfo work() {
        // Each test enqueues one request under "poll", so index 0 is that request's info.
        return WorkManagerImpl.getInstance(app).infos("poll").get(0);
    }

    /** Runs the main looper until done holds, for at most 5 s. */
    private static boolean until(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms, idling the main looper each pass because Robolectric runs posted
        // main-thread work only then. It gives up after 5000 ms, so a wait that never holds fails
        // the assert instead of hanging.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
        }
        return false;
    }

    @Test
    public void pollHandsOutArgumentsAndJournalsVerdict() throws Exception {
        enqueue(Collections.singletonMap("lang", "ru"));
        assertTrue(until(() -> !engines.isEmpty()));
        DartExecutor dart = engines.get(0);
        assertEquals("talrovoNoticePoll", dart.entrypoint.function);
        // poll.context must answer the exact map given to enqueue.
        assertEquals(Collections.singletonMap("lang", "ru"), dart.call("talrovo/poll", "poll.context", null).value);
        // A method the worker does not know comes back as a notImplemented reply, not an error.
        assertEquals("notImplemented", dart.call("talrovo/poll", "poll.other", null).kind);
        dart.call("talrovo/poll", "poll.done", Collections.singletonMap("verdict", "две новости"));
        // Besides the work reaching state 3, the engine's channel handlers must be gone, meaning
        // the worker released the engine.
        assertTrue(until(() -> work().state == 3 && dart.handlers.isEmpty()));
        // on disk (the journal started), not only in the memory ring
        assertTrue(ServiceJournal.appContext != null && VpnController.readJournalText().contains("poll: вердикт две новости"));
    }

    @Test
    public void doneWithoutVerdictJournalsPlaceholder() throws Exception {
        enqueue(Collections.emptyMap());
        assertTrue(until(() -> !engines.isEmpty()));
        // poll.done with null arguments still ends the work. The journal then holds the
        // placeholder text checked below.
        engines.get(0).call("talrovo/poll", "poll.done", null);
        assertTrue(until(() -> work().state == 3));
        assertTrue(VpnController.readJournalText().contains("poll: вердикт не назван"));
    }

    @Test
    public void noVerdictInTimeRetriesWithEngineDestroyed() throws Exception {
        // The worker is built directly with no-op progress and notification callbacks, so doWork
        // runs on a thread the test controls and can interrupt.
        NoticePollWorker worker = new NoticePollWorker(app, new WorkerParameters(Data.EMPTY,
                progress -> { }, (id, notification) -> { }));
        // A one-element array lets the lambda on the other thread hand back doWork's result.
        Worker.Result[] result = new Worker.Result[1];
        Thread thread = new Thread(() -> result[0] = worker.doWork());
        thread.start();
        assertTrue(until(() -> !engines.isEmpty()));
        // The 45 s wait is latch.await in real time (not the Robolectric clock): interrupting the
        // worker ends it the same way, with the latch still up.
        thread.interrupt();
        // Waits at most 5 s. If doWork has not returned by then, result[0] stays null and the next
        // line fails.
        thread.join(5000);
        // State 1 is the retry result this test name expects.
        assertEquals(1, result[0].state);
        assertTrue(until(() -> engines.get(0).handlers.isEmpty()));
    }

    @Test
    public void failingEngineStartReleasesLatchAtOnce() throws Exception {
        // The engine is recorded before the throw, so the test can still check that its handlers
        // were cleared.
        DartExecutor.onEntrypoint = dart -> {
            engines.add(dart);
            throw new IllegalStateException("no bundle");
        };
        enqueue(Collections.emptyMap());
        // Retry (back to ENQUEUED after one run) well inside until's 5 s, not after 45 s.
        assertTrue(until(() -> work().state == 1 && work().runAttemptCount == 1));
        assertTrue(until(() -> engines.get(0).handlers.isEmpty()));
    }

    @Test
    public void standsDownWhileUiEngineLives() throws Exception {
        // setup takes MainActivity to the resumed state, so its UI engine is alive when the poll
        // runs.
        ActivityController<MainActivity> ui = Robolectric.buildActivity(MainActivity.class).setup();
        enqueue(Collections.emptyMap());
        assertTrue(until(() -> work().state == 3));
        // The work still reaches state 3 without the hook ever seeing an engine.
        assertTrue(engines.isEmpty());
        ui.destroy();
        assertFalse(NoticePollWorker.active);
    }
}
