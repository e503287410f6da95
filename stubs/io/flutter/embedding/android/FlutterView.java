/*
 * Stand-in for Flutter's FlutterView (nothing is rendered): the current content view, the image
 * overlay, the surface, and the display features last reported by the window.
 */
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

public class FlutterView extends FrameLayout {
    public Object content;
    public FlutterImageView overlay;
    public Object surface;
    public androidx.window.layout.WindowLayoutInfo displayFeatures;

    public FlutterView(Context context) {
        super(context);
    }

    /** Sends changed system settings to the engine; there is no engine to send them to here. */
    public void refresh() {
    }

    public void setWindowInfoListenerDisplayFeatures(androidx.window.layout.WindowLayoutInfo layoutInfo) {
        displayFeatures = layoutInfo;
    }
}
