/*
 * Tears down the platform state held by an FlutterEngine on release: registered releasables first,
 * then every entry in both platform-view arrays, then the binding listener.
 */
package app.platform;

import android.util.SparseArray;

import java.util.Iterator;
import io.flutter.embedding.engine.FlutterEngine;

/** Notifies the registered releasables, disposes every remaining platform view and clears the binding listener. */
public final class PlatformViewsCleanup implements Releasable {
    public final FlutterEngine legacyCompat;

    public PlatformViewsCleanup(FlutterEngine legacyCompat) {
        this.legacyCompat = legacyCompat;
    }

    @Override
    public final void onReattach() {
    }

    @Override
    public final void release() {
        Iterator<Releasable> it = this.legacyCompat.releasables.iterator();
        while (it.hasNext()) {
            it.next().release();
        }
        io.flutter.plugin.platform.PlatformViewsController platformViews = this.legacyCompat.platformViews;
        SparseArray sparseArray = platformViews.platformViews;
        // Always disposes the entry at index 0, so the loop ends only if n removes that key from
        // the array.
        while (sparseArray.size() > 0) {
            platformViews.channelHandler.dispose(sparseArray.keyAt(0));
        }
        io.flutter.plugin.platform.PlatformViewsController2 extraPlatformViews = this.legacyCompat.extraPlatformViews;
        SparseArray extraViews = extraPlatformViews.platformViews;
        while (extraViews.size() > 0) {
            extraPlatformViews.channelHandler.dispose(extraViews.keyAt(0));
        }
        this.legacyCompat.pluginBinding.listener = null;
    }
}
