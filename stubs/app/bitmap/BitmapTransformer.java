/*
 * Stand-in for the image library's post-decode transformation that ByteBufferDecoder hands its
 * bitmap to. No transformation flag is implemented here, so the bitmap comes back as decoded.
 */
package app.bitmap;

import android.graphics.Bitmap;

public final class BitmapTransformer {
    private BitmapTransformer() {
    }

    public static Bitmap apply(Bitmap bitmap, int flags) {
        return bitmap;
    }
}
