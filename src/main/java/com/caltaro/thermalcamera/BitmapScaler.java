/*
 * Decodes a drawable resource into a bitmap of an exact target size in two stages. decodeSampled
 * reads only the image bounds, gets an integer subsampling factor from calculateInSampleSize and
 * decodes at that reduced size. decodeScaled then stretches the result to exactly the target width
 * and height, so the aspect ratio is not kept.
 */
package com.caltaro.thermalcamera;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapScaler {
	
	private static Bitmap decodeSampled(Resources res, int resId, int targetWidth, int targetHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this call allocates no pixels and only fills outWidth and
		// outHeight for calculateInSampleSize.
		BitmapFactory.decodeResource(res, resId, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}
	
	public static Bitmap decodeScaled(Resources res, int resId, int targetWidth, int targetHeight) {
		Bitmap decoded = decodeSampled(res, resId, targetWidth, targetHeight);		
		return Bitmap.createScaledBitmap(decoded, targetWidth, targetHeight, true);
	}
	
	private static int calculateInSampleSize(BitmapFactory.Options options, int targetWidth, int targetHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Example: a 2000x1000 image with a 500x400 target is wider than tall, so the factor is
		// round(1000 / 400) = round(2.5) = 3.
		if (height > targetHeight || width > targetWidth) {

			// Scale by the ratio of the shorter side
			if (width > height)
			{
				inSampleSize = Math.round((float)height / (float)targetHeight);
			}
			else
			{
				inSampleSize = Math.round((float)width / (float)targetWidth);
			}
		}

		return inSampleSize;
	}
}
