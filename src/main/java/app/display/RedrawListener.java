/*
 * Completes an asynchronous redraw request for SurfaceCallbackAdapter. Once registered with the
 * renderer, it waits for onFlutterUiDisplayed, runs the held callback, and then unregisters
 * itself so it does not stay attached.
 */
package app.display;

/**
 * Runs the pending redraw callback once Flutter UI is displayed and then unregisters itself.
 */
public final class RedrawListener implements io.flutter.embedding.engine.renderer.FlutterUiDisplayListener {
    public final Runnable runnable;
    public final SurfaceCallbackAdapter surfaceHolder;

    public RedrawListener(SurfaceCallbackAdapter surfaceCallbackAdapter, Runnable runnable) {
        this.surfaceHolder = surfaceCallbackAdapter;
        this.runnable = runnable;
    }

    @Override // io.flutter.embedding.engine.renderer.FlutterUiDisplayListener
    public void onFlutterUiDisplayed() {
        // The callback runs first. The renderer is read from the adapter only at this point, and
        // if it has become null the listener stays registered.
        this.runnable.run();
        io.flutter.embedding.engine.renderer.FlutterRenderer renderer = this.surfaceHolder.renderer;
        if (renderer != null) {
            renderer.removeIsDisplayingFlutterUiListener(this);
        }
    }

    @Override // io.flutter.embedding.engine.renderer.FlutterUiDisplayListener
    public void onFlutterUiNoLongerDisplayed() {
    }
}
