/*
 * Stand-in for Flutter's FlutterSurfaceView (nothing is rendered).
 */
package io.flutter.embedding.android;

import android.content.Context;
import android.view.View;

public class FlutterSurfaceView extends View {
    public FlutterSurfaceView(Context context) {
        super(context);
    }
}
