/*
 * Stand-in for the Flutter surface view's frame helper: the adapter it serves and its mode.
 */
package app.display;

public final class FrameHelper {
    public final SurfaceCallbackAdapter adapter;
    public final int mode;

    public FrameHelper(SurfaceCallbackAdapter adapter, int mode) {
        this.adapter = adapter;
        this.mode = mode;
    }
}
