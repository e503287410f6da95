/*
 * Stand-in for the merged lambda holder behind Flutter's image decoding: texture holds the image
 * generator the decoded header is reported to; decode decodes the buffer with ImageDecoder
 * (FlutterJNI.decodeImage), null on API < 28 or when decoding fails.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ImageDecoding {
    public final int kind;
    public final Object texture;

    public ImageDecoding(int kind, Object texture) {
        this.kind = kind;
        this.texture = texture;
    }

    public Bitmap decode(ByteBuffer byteBuffer, DecodeParams decodeParams) {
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
