/*
 * Loads an image from a Uri, shrinks it to fit a 20 by 20 box with its aspect ratio kept, turns it
 * for quarter-turn orientations and returns it as PNG bytes, or null when loading throws.
 */
package tv.tok.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.ByteArrayOutputStream;

import tv.tok.util.BitmapUtils;
import tv.tok.util.IoUtils;

public class ImageEncoder {

	public static byte[] encodeScaled(Context context, Uri imageUri, int width, int height, int orientation){
		final float maxWidth = 20;
		final float maxHeight = 20;

		// Picks the tighter scale so that both sides fit: 400 by 200 gives min(0.05, 0.1) = 0.05,
		// so the result is 20 by 10.
		float ratio = Math.min(maxWidth / width, maxHeight / height);

		final int newWidth = Math.round(width * ratio);
		final int newHeight = Math.round(height * ratio);

		Bitmap bitmap;
		try {
			bitmap = BitmapUtils.loadSampledBitmap(context, imageUri, newWidth, newHeight);
		} catch (Exception e) {
			return null;
		}
		final Bitmap resized = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
		if (bitmap != resized) {
			bitmap.recycle();
			bitmap = resized;
		}

		Bitmap scaled = bitmap;
		// Only quarter-turn values such as 90 or 270 rotate; 0 and 180 leave the bitmap unturned.
		if (orientation % 180 == 90) {
			final Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			scaled = Bitmap.createBitmap(bitmap, 0, 0, newWidth, newHeight, matrix, true);
			if (scaled != bitmap) {
				bitmap.recycle ();
			}
		}
		final byte[] bytes;
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality of 80 is ignored.
		scaled.compress(Bitmap.CompressFormat.PNG, 80, stream);
		IoUtils.closeQuietly(stream);
		scaled.recycle();

		bytes = stream.toByteArray();

		return bytes;
	}

}
