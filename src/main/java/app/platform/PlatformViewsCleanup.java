/*
 * Tears down the platform state held by an Engine on release: registered releasables first,
 * then every entry in both platform-view arrays, then the binding listener.
 */
package app.platform;

import android.util.SparseArray;

import java.util.Iterator;

/** Notifies the registered releasables, disposes every remaining platform view and clears the binding listener. */
public final class PlatformViewsCleanup implements Releasable {
    public final Engine legacyCompat;

    public PlatformViewsCleanup(Engine legacyCompat) {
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
        io.flutter.plugin.platform.j_2 platformViews = this.legacyCompat.platformViews;
        SparseArray sparseArray = platformViews.n;
        // Always disposes the entry at index 0, so the loop ends only if n removes that key from
        // the array.
        while (sparseArray.size() > 0) {
            platformViews.x.n(sparseArray.keyAt(0));
        }
        io.flutter.plugin.platform.i_2 extraPlatformViews = this.legacyCompat.extraPlatformViews;
        SparseArray extraViews = extraPlatformViews.j;
        while (extraViews.size() > 0) {
            extraPlatformViews.u.n(extraViews.keyAt(0));
        }
        this.legacyCompat.pluginBinding.listener = null;
    }
}
