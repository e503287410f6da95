/*
 * Stand-in for Flutter's FlutterSurfaceView (nothing is rendered).
 */
package app.display;

import android.content.Context;
import android.view.View;

public class RenderView extends View {
    public RenderView(Context context) {
        super(context);
    }
}
