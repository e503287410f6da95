/*
 * Stand-in for Flutter's FlutterEngine (no Dart VM, no rendering): its messenger `executor`
 * (see DartExecutor for the console/test API), its lifecycle listeners and platform views.
 * main is the engine of the running activity (set by io.flutter.embedding.android.FlutterActivity.onCreate).
 */
package io.flutter.embedding.engine;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformViewsController2;
import io.flutter.plugin.platform.PlatformViewsController;

public final class FlutterEngine {
    public static volatile FlutterEngine main;

    public final Context context;
    public final DartExecutor executor = new DartExecutor();
    public final Set<EngineLifecycleListener> engineLifecycleListeners = new CopyOnWriteArraySet<>();
    public final PlatformViewsController platformViews;
    public final PlatformViewsController2 extraPlatformViews = new PlatformViewsController2();
    public final Binding pluginBinding = new Binding();

    /** Told before the engine restarts and before it is destroyed. */
    public interface EngineLifecycleListener {
        void onPreEngineRestart();

        void onEngineWillDestroy();
    }

    /** The plugin binding slot cleared on a restart. */
    public static final class Binding {
        public Object listener;
    }

    public FlutterEngine(Context context, String[] dartVmArgs, PlatformViewsController platformViews, boolean automaticallyRegisterPlugins, boolean waitForRestorationData) {
        this.context = context;
        this.platformViews = platformViews;
    }

    /** FlutterEngine.destroy: the engine's channels stop answering and it is no longer the main one. */
    public void destroy() {
        executor.handlers.clear();
        executor.streams.clear();
        executor.activeSinks.clear();
        if (main == this) {
            main = null;
        }
    }
}
