package dmt.magikcloud.util;

import android.graphics.BitmapFactory;

public class ImageUtil {

	/**
	 * The largest power of two that keeps the decoded image at least reqWidth x reqHeight, read
	 * from the bounds of a decode with inJustDecodeBounds. A 1000x800 image asked for 200x200
	 * gives 4 (250x200). A requested size of 0, a view not laid out yet, decodes in full (1).
	 */
	public static int CalculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (reqWidth <= 0 || reqHeight <= 0)
			return inSampleSize;

		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight)
			inSampleSize *= 2;

		return inSampleSize;
	}
}
