/*
 * Tears down the platform state held by an FlutterEngine on release: registered lifecycle listeners first,
 * then every entry in both platform-view arrays, then the binding listener.
 */
package app.platform;

import android.util.SparseArray;

import java.util.Iterator;
import io.flutter.embedding.engine.FlutterEngine;

/** Notifies the registered lifecycle listeners, disposes every remaining platform view and clears the binding listener. */
public final class PlatformViewsCleanup implements FlutterEngine.EngineLifecycleListener {
    public final FlutterEngine engine;

    public PlatformViewsCleanup(FlutterEngine engine) {
        this.engine = engine;
    }

    @Override
    public final void onEngineWillDestroy() {
    }

    @Override
    public final void onPreEngineRestart() {
        Iterator<FlutterEngine.EngineLifecycleListener> it = this.engine.engineLifecycleListeners.iterator();
        while (it.hasNext()) {
            it.next().onPreEngineRestart();
        }
        io.flutter.plugin.platform.PlatformViewsController platformViews = this.engine.platformViews;
        SparseArray sparseArray = platformViews.platformViews;
        // Always disposes the entry at index 0, so the loop ends only if n removes that key from
        // the array.
        while (sparseArray.size() > 0) {
            platformViews.channelHandler.dispose(sparseArray.keyAt(0));
        }
        io.flutter.plugin.platform.PlatformViewsController2 extraPlatformViews = this.engine.extraPlatformViews;
        SparseArray extraViews = extraPlatformViews.platformViews;
        while (extraViews.size() > 0) {
            extraPlatformViews.channelHandler.dispose(extraViews.keyAt(0));
        }
        this.engine.pluginBinding.listener = null;
    }
}
