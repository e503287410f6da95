/*
 * Stand-in for the Flutter surface view's deferred task: its kind and the adapter it serves.
 */
package app.display;

public final class DeferredTask {
    public final int kind;
    public final SurfaceCallbackAdapter adapter;

    public DeferredTask(int kind, SurfaceCallbackAdapter adapter) {
        this.kind = kind;
        this.adapter = adapter;
    }
}
