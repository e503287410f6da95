/*
 * Stand-in for Flutter's FlutterView (nothing is rendered): the current content view, the image
 * overlay, the surface, and the display features last reported by the window.
 */
package app.display;

import android.content.Context;
import android.widget.FrameLayout;

public class HostView extends FrameLayout {
    public Object content;
    public OverlayHolder overlay;
    public Object surface;
    public e0.k_2 displayFeatures;

    public HostView(Context context) {
        super(context);
    }

    /** Sends changed system settings to the engine; there is no engine to send them to here. */
    public void refresh() {
    }

    public void setWindowInfoListenerDisplayFeatures(e0.k_2 layoutInfo) {
        displayFeatures = layoutInfo;
    }
}
