/*
 * Background notice poll: runs the bundle's "talrovoNoticePoll" entrypoint in a headless engine
 * and waits for its verdict. While the UI engine is alive (active) the poll stands down. The
 * engine is started and destroyed on the main thread; the worker thread only waits on the latch,
 * which poll.done (or a failed engine start) releases. No verdict in time means retry.
 */
package ru.talrovo.app.poll;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.headless.HeadlessEngineStarter;
import io.flutter.embedding.engine.FlutterEngine;
import app.tunnel.JournalLog;
import app.tunnel.ServiceJournal;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** Опрос уведомлений через headless-движок. */
public final class NoticePollWorker extends Worker {
    /** Живёт интерфейсный движок — опрос не нужен. */
    public static volatile boolean active;
    public static final long TIMEOUT_SECONDS = 45L;

    public NoticePollWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        if (active) {
            return Result.success();
        }
        Context context = context().getApplicationContext();
        CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<FlutterEngine> engineRef = new AtomicReference<>();
        AtomicReference<String> verdictRef = new AtomicReference<>();
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new HeadlessEngineStarter(context, engineRef, new HashMap(input().values), verdictRef, latch));
        boolean released;
        try {
            released = latch.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            released = false;
        }
        // Движок гасим на главном потоке, как и поднимали.
        main.post(new Runnable() {
            @Override
            public void run() {
                FlutterEngine engine = engineRef.getAndSet(null);
                if (engine != null) {
                    engine.destroy();
                }
            }
        });
        // Процесс мог поднять только WorkManager: журнал на диске, как у BootReceiver.
        ServiceJournal.start(context);
        String verdict = verdictRef.get();
        if (!released || verdict == null) {
            JournalLog.log(released ? "poll: движок опроса не поднялся" : "poll: вердикта нет за " + TIMEOUT_SECONDS + " с", "warn");
            return Result.retry();
        }
        JournalLog.log("poll: вердикт " + verdict, "info");
        return Result.success();
    }
}
