package tv.tok.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.InputStream;

import tv.tok.AppConfig;

/**
 * Reads width, height and orientation of a picture, first from the media store and then, if the
 * size is missing there, from the image header.
 */
public class PictureDetails
{
	public static class Size
	{
		public int width;
		public int height;
		public int orientation;
	}
	
	/** Reads details (size, orientation) of a picture from media store
	 * @param context Context
	 * @param imageUri Uri of picture, may be on local file system or content system
	 * @return PictureDetails.Size instance with width, height and orientation read from image, or null if the
	 * details could not be read
	 */
	@TargetApi(16)
	public static Size read(Context context, Uri imageUri)
	{
		// This one instance also serves the header fallback, so an orientation read from the media
		// store is kept when only width and height come from the header.
		Size size = new Size();
		
		try
		{
			String[] projection = new String[] {MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.ORIENTATION};
			Cursor cur = context.getContentResolver().query(imageUri, projection, null, null, null);
			
			if (cur != null)
			{
				// No row, or more than one matching row, leaves the size to the header fallback.
				if (cur.getCount() == 1)
				{
					cur.moveToFirst();
					
					// Column indexes follow the projection order: 0 width, 1 height, 2 orientation.
					size.width = cur.getInt(0);
					size.height = cur.getInt(1);
					size.orientation = cur.getInt(2);
				}
				
				cur.close();
			}
		}
		catch (Throwable e)
		{
			Log.e(AppConfig.logTag, "unable to load picture details", e);
			return null;
		}
		
		// Check width != 0 && height != 0 because size is returned even if it's missing.
		if (size.width != 0 && size.height != 0) {
			// happy path
			return size;
		}
		
		// Alternate way for locally stored files: read image header to find size
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the header is decoded: outWidth and outHeight are filled and no pixel memory is
		// allocated.
		options.inJustDecodeBounds = true;

		InputStream stream = null;
		try
		{
			stream = context.getContentResolver().openInputStream(imageUri);
			BitmapFactory.decodeStream(stream, null, options);
		}
		catch (Throwable e)
		{
			Log.e(AppConfig.logTag, "unable to load picture details", e);
			return null;
		}
		finally
		{
			IoUtils.closeQuietly(stream);
		}

		size.width = options.outWidth;
		size.height = options.outHeight;

		return size;
	}
	
}
