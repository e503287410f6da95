/*
 * Stand-in for Flutter's PlatformViewsController2: j holds the platform views by id; u.n(id)
 * disposes one and removes its id.
 */
package io.flutter.plugin.platform;

import android.util.SparseArray;

public final class i_2 {
    public final SparseArray<Object> j = new SparseArray<>();
    public final Disposer u = new Disposer();

    public final class Disposer {
        public void n(int viewId) {
            j.remove(viewId);
        }
    }
}
