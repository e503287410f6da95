/*
 * Sits between a SurfaceHolder and the rendering code. Surface create, change and destroy events
 * pass straight to the listener when one is set. An asynchronous redraw request is parked on the
 * renderer as a RedrawListener, whose callback fires once the UI has been displayed. The renderer
 * field stays mutable and RedrawListener reads it again when it fires, so swapping or clearing it
 * changes whether that listener can unregister.
 */
package app.display;

import android.os.Build;
import android.view.SurfaceHolder;
import io.flutter.embedding.android.FlutterSurfaceView;

public final class SurfaceCallbackAdapter implements SurfaceHolder.Callback2 {
    public final DeferredTask deferredTask;
    public final FrameHelper frameHelper;
    public final SurfaceListener listener;
    /**
     * Not final. When it is null, redraw requests are dropped and RedrawListener skips
     * unregistering.
     */
    public io.flutter.embedding.engine.renderer.FlutterRenderer renderer;
    public final FlutterSurfaceView view;

    public SurfaceCallbackAdapter(SurfaceListener surfaceListener, FlutterSurfaceView renderView, io.flutter.embedding.engine.renderer.FlutterRenderer flutterRenderer) {
        this.deferredTask = new DeferredTask(2, this);
        // Below API 26 the view starts fully transparent and FrameHelper is built in mode 1
        // instead of 0.
        boolean legacy = Build.VERSION.SDK_INT < 26;
        this.frameHelper = legacy ? new FrameHelper(this, 1) : new FrameHelper(this, 0);
        this.listener = surfaceListener;
        this.renderer = flutterRenderer;
        this.view = renderView;
        if (legacy) {
            renderView.setAlpha(0.0f);
        }
    }

    @Override // android.view.SurfaceHolder.Callback
    public void surfaceChanged(SurfaceHolder surfaceHolder, int pixelFormat, int width, int height) {
        SurfaceListener surfaceListener = this.listener;
        if (surfaceListener != null) {
            surfaceListener.surfaceChanged(surfaceHolder, pixelFormat, width, height);
        }
    }

    @Override // android.view.SurfaceHolder.Callback
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        SurfaceListener surfaceListener = this.listener;
        if (surfaceListener != null) {
            surfaceListener.surfaceCreated(surfaceHolder);
        }
    }

    @Override // android.view.SurfaceHolder.Callback
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        SurfaceListener surfaceListener = this.listener;
        if (surfaceListener != null) {
            surfaceListener.surfaceDestroyed(surfaceHolder);
        }
    }

    @Override // android.view.SurfaceHolder.Callback2
    public void surfaceRedrawNeeded(SurfaceHolder surfaceHolder) {
    }

    @Override // android.view.SurfaceHolder.Callback2
    public void surfaceRedrawNeededAsync(SurfaceHolder surfaceHolder, Runnable runnable) {
        io.flutter.embedding.engine.renderer.FlutterRenderer flutterRenderer = this.renderer;
        if (flutterRenderer == null) {
            // With no renderer the system's completion callback is never run.
            return;
        }
        flutterRenderer.addIsDisplayingFlutterUiListener(new RedrawListener(this, runnable));
    }
}
