/*
 * Stand-in for Flutter's FlutterEngine (no Dart VM, no rendering): its messenger `executor`
 * (see dart.DartExecutor for the console/test API), its lifecycle listeners and platform views.
 * main is the engine of the running activity (set by app.display.f_2.onCreate).
 */
package app.platform;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import dart.DartExecutor;
import io.flutter.plugin.platform.i_2;
import io.flutter.plugin.platform.j_2;

public final class Engine {
    public static volatile Engine main;

    public final Context context;
    public final DartExecutor executor = new DartExecutor();
    public final Set<Releasable> releasables = new CopyOnWriteArraySet<>();
    public final j_2 platformViews;
    public final i_2 extraPlatformViews = new i_2();
    public final Binding pluginBinding = new Binding();

    /** The plugin binding slot cleared on a restart. */
    public static final class Binding {
        public Object listener;
    }

    public Engine(Context context, String[] dartVmArgs, j_2 platformViews, boolean automaticallyRegisterPlugins, boolean waitForRestorationData) {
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
