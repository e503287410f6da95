/*
 * Stand-in for Flutter's FlutterImageView: the ImageReader it draws from and dismiss (detach).
 */
package app.display;

import android.content.Context;
import android.media.ImageReader;
import android.view.View;

public class OverlayHolder extends View {
    public ImageReader surface;

    public OverlayHolder(Context context) {
        super(context);
    }

    public void dismiss() {
        setVisibility(View.GONE);
    }
}
