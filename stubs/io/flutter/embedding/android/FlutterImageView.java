/*
 * Stand-in for Flutter's FlutterImageView: the ImageReader it draws from and dismiss (detach).
 */
package io.flutter.embedding.android;

import android.content.Context;
import android.media.ImageReader;
import android.view.View;

public class FlutterImageView extends View {
    public ImageReader surface;

    public FlutterImageView(Context context) {
        super(context);
    }

    public void dismiss() {
        setVisibility(View.GONE);
    }
}
