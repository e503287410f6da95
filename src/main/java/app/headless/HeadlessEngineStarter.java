/*
 * Runs on whatever thread executes it and starts a headless engine. It finishes loader
 * initialization, creates the engine and publishes it through engineRef. It then binds the poll
 * channel with the shared arguments, verdict reference and latch, and only after that launches the
 * bundle's poll entrypoint. The latch is what a waiting thread blocks on; this class releases it
 * only on failure and otherwise leaves that to the bound channel.
 */
package app.headless;

import android.content.Context;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

import common.PollChannelBinder;

import io.flutter.embedding.engine.dart.DartExecutor;

import io.flutter.FlutterInjector;

import io.flutter.plugin.platform.PlatformViewsController;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import io.flutter.embedding.engine.loader.FlutterLoader;

/**
 * Runnable, который поднимает headless-движок и привязывает к нему канал опроса.
 */
public final class HeadlessEngineStarter implements Runnable {
    public final Context context;
    public final AtomicReference<FlutterEngine> engineRef;
    public final Object arguments;
    public final AtomicReference<String> verdictRef;
    public final CountDownLatch latch;

    private final String TAG = "TalrovoHeadless";

    public HeadlessEngineStarter(Context context, AtomicReference<FlutterEngine> engineRef,
                          Map arguments, AtomicReference<String> verdictRef,
                          CountDownLatch latch) {
        this.context = context;
        this.engineRef = engineRef;
        this.arguments = arguments;
        this.verdictRef = verdictRef;
        this.latch = latch;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        try {
            FlutterLoader engineLoader = (FlutterLoader) FlutterInjector.instance().loader;
            // ensureInitializationComplete, called here with no extra arguments, must follow
            // startInitialization; the engine and appInfo.bundlePath below depend on
            // initialization having finished.
            engineLoader.startInitialization(context);
            engineLoader.ensureInitializationComplete(context, null);

            FlutterEngine engine = new FlutterEngine(
                    context, null, new PlatformViewsController(), true, false);
            // Published before the entrypoint runs, so whoever shares engineRef can reach the
            // engine even if a later step throws.
            engineRef.set(engine);

            // Канал опроса привязываем до запуска точки входа.
            PollChannelBinder.bindPollChannel(context, engine, (Map) arguments, verdictRef, latch);
            engine.executor.executeEntrypoint(
                    new DartExecutor.DartEntrypoint((String) engineLoader.appInfo.bundlePath, "talrovoNoticePoll"), null);
        } catch (Throwable error) {
            // Движок не поднялся — не ждём до таймаута, отпускаем защёлку.
            Log.e(TAG, "движок не поднялся: " + error.getClass().getSimpleName());
            latch.countDown();
        }
    }
}
