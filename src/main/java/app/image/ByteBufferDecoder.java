/*
 * Decodes a ByteBuffer into a Bitmap, with behaviour fixed by the mode given at construction. Mode
 * 0 returns the base decoder's result unchanged when it is non-null and otherwise decodes the
 * bytes itself. Every other mode passes the base result to BitmapTransformer with the params'
 * flags.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import app.image.ImageDecoding;

import app.bitmap.BitmapTransformer;

import app.platform.TextureHolder;

import java.nio.ByteBuffer;

public final class ByteBufferDecoder extends ImageDecoding {
	public final int mode;

	public ByteBufferDecoder(TextureHolder textureHolder, int n) {
		super(5, textureHolder);
		this.mode = n;
	}

	@Override
	public final Bitmap decode(ByteBuffer byteBuffer, DecodeParams decodeParams) {
		switch (this.mode) {
			case 0:
				Bitmap bitmap = super.decode(byteBuffer, decodeParams);
				if (bitmap != null) {
					return bitmap;
				}
				// Fall back to BitmapFactory when the base decoder gives nothing.
				int remaining = byteBuffer.remaining();
				byte[] bytes = new byte[remaining];
				byteBuffer.get(bytes);
				// Reading advances the buffer's position, so rewind sets it back to the start for
				// any later reader.
				byteBuffer.rewind();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, remaining, options);
				// A rotation of 90 on a 400x300 image gives a 300x400 bitmap. The unrotated bitmap
				// is recycled once the rotated copy exists, and the flags are applied after
				// rotation. Undecodable bytes give null, which is not rotated.
				if (decodeParams.rotation != 0 && decoded != null) {
					Matrix matrix = new Matrix();
					matrix.postRotate((float) decodeParams.rotation);
					Bitmap rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
					decoded.recycle();
					return BitmapTransformer.apply(rotated, decodeParams.flags);
				}
				return BitmapTransformer.apply(decoded, decodeParams.flags);
			default:
				Bitmap base = super.decode(byteBuffer, decodeParams);
				return BitmapTransformer.apply(base, decodeParams.flags);
		}
	}
}
