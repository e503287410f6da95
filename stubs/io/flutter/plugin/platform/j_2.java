/*
 * Stand-in for Flutter's PlatformViewsController: n holds the platform views by id; x.n(id)
 * disposes one and removes its id.
 */
package io.flutter.plugin.platform;

import android.util.SparseArray;

public final class j_2 {
    public final SparseArray<Object> n = new SparseArray<>();
    public final Disposer x = new Disposer();

    public final class Disposer {
        public void n(int viewId) {
            n.remove(viewId);
        }
    }
}
