/*
 * Stand-in for the merged lambda holder behind Flutter's image decoding: e holds the texture
 * (image generator) the decoded header is reported to; s decodes the buffer with ImageDecoder
 * (FlutterJNI.decodeImage), null on API < 28 or when decoding fails.
 */
package androidx.lifecycle;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;

import app.image.DecodeParams;
import app.image.ImageHeaderListener;

public class r_2 {
    public final int kind;
    public final Object e;

    public r_2(int kind, Object e) {
        this.kind = kind;
        this.e = e;
    }

    public Bitmap s(ByteBuffer byteBuffer, DecodeParams decodeParams) {
        if (Build.VERSION.SDK_INT < 28) {
            return null;
        }
        try {
            return ImageDecoder.decodeBitmap(ImageDecoder.createSource(byteBuffer), new ImageHeaderListener(this));
        } catch (IOException e) {
            return null;
        }
    }
}
