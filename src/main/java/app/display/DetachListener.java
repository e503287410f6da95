/*
 * One-shot handler for the first displayed frame of a renderer. It unregisters itself, runs
 * onDetach, and then tears down the FlutterView's overlay unless the view's content is itself a
 * FlutterImageView.
 */
package app.display;

import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.android.FlutterImageView;

public final class DetachListener implements io.flutter.embedding.engine.renderer.FlutterUiDisplayListener {
    public final io.flutter.embedding.engine.renderer.FlutterRenderer renderer;
    public final Runnable onDetach;
    public final FlutterView view;

    public DetachListener(FlutterView view, io.flutter.embedding.engine.renderer.FlutterRenderer renderer, Runnable onDetach) {
        this.renderer = renderer;
        this.onDetach = onDetach;
        this.view = view;
    }

    @Override // io.flutter.embedding.engine.renderer.FlutterUiDisplayListener
    public void onFlutterUiNoLongerDisplayed() {
    }

    @Override // io.flutter.embedding.engine.renderer.FlutterUiDisplayListener
    public void onFlutterUiDisplayed() {
        // Unregistering comes first so later display events no longer reach this listener.
        this.renderer.removeIsDisplayingFlutterUiListener(this);
        this.onDetach.run();
        FlutterView view = this.view;
        if (!(view.content instanceof FlutterImageView)) {
            FlutterImageView overlay = view.overlay;
            if (overlay != null) {
                overlay.dismiss();
                // The overlay is read again after dismiss. Only one still present has its surface
                // closed, is removed from the view and has the field cleared.
                FlutterImageView overlay1 = view.overlay;
                if (overlay1 != null) {
                    overlay1.surface.close();
                    view.removeView(view.overlay);
                    view.overlay = null;
                }
            }
        }
    }
}
