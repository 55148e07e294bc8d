package com.app.loocl;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Helpers for the photos the seller picks from the gallery or takes with the camera.
 */
public class GenerateImageFromDeviceService {

	/**
	 * The file path behind a picked image: the path of a file: Uri, the MediaStore DATA column of
	 * a content: Uri, or null when there is none.
	 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
					}
				} finally {
					cursor.close();
				}
			}
		}
		return null;
	}

	/**
	 * Returns a new bitmap that fits in maxWidth x maxHeight with the same aspect ratio (a
	 * smaller picture keeps its size). The caller recycles the original.
	 */
	public static Bitmap getAdjustedBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float ratio = Math.min(1f, Math.min((float) maxWidth / width, (float) maxHeight / height));
		int newWidth = Math.max(1, Math.round(width * ratio));
		int newHeight = Math.max(1, Math.round(height * ratio));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
		// createScaledBitmap hands back its argument when the size does not change.
		if (scaled == bitmap) {
			scaled = bitmap.copy(bitmap.getConfig(), false);
		}
		return scaled;
	}
}
