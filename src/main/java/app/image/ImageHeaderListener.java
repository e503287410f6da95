/*
 * Runs when an ImageDecoder has read an image header: it sets the decoder's target color space,
 * passes the decoder to ImageDecoderHelper.configure, and, when the wrapped holder carries a
 * TextureHolder, sends that texture's id with the image's width and height to FlutterJNI.
 */
package app.image;

import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.util.Size;

import app.image.ImageDecoding;

import app.display.ImageDecoderHelper;
import app.display.NotificationChannels;

import app.platform.TextureHolder;

import io.flutter.embedding.engine.FlutterJNI;

public final class ImageHeaderListener implements ImageDecoder.OnHeaderDecodedListener {
	public final ImageDecoding target;

	public ImageHeaderListener(ImageDecoding target) {
		this.target = target;
	}

	@Override
	public final void onHeaderDecoded(ImageDecoder imageDecoder, ImageDecoder.ImageInfo imageInfo, ImageDecoder.Source source) {
		ImageDecoding holder = this.target;
		ColorSpace.Named colorSpace = ColorSpace.Named.SRGB;
		imageDecoder.setTargetColorSpace(NotificationChannels.colorSpace());
		ImageDecoderHelper.configure(imageDecoder);
		// A null value here means there is no texture, so no size is sent.
		TextureHolder textureHolder = (TextureHolder) holder.texture;
		if (textureHolder != null) {
			// Report the decoded image size to the Flutter texture.
			Size size = imageInfo.getSize();
			int width = size.getWidth();
			int height = size.getHeight();
			FlutterJNI.nativeImageHeaderCallback(textureHolder.textureId, width, height);
		}
	}
}
