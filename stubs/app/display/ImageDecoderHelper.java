/*
 * Stand-in for Flutter's ImageDecoder setup: decode into software memory.
 */
package app.display;

import android.graphics.ImageDecoder;

public final class ImageDecoderHelper {
    public static void configure(ImageDecoder decoder) {
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }
}
