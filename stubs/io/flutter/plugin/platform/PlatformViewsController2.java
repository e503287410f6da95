/*
 * Stand-in for Flutter's PlatformViewsController2: platformViews holds the platform views by id;
 * channelHandler.dispose(id) disposes one and removes its id.
 */
package io.flutter.plugin.platform;

import android.util.SparseArray;

public final class PlatformViewsController2 {
    public final SparseArray<Object> platformViews = new SparseArray<>();
    public final ChannelHandler channelHandler = new ChannelHandler();

    public final class ChannelHandler {
        public void dispose(int viewId) {
            platformViews.remove(viewId);
        }
    }
}
