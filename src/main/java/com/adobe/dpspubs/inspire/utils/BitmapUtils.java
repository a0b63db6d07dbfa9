package com.adobe.dpspubs.inspire.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

@SuppressWarnings("unused")
@Singleton 
public class BitmapUtils {
	@Inject 
	public BitmapUtils() { }
	
	/**
	 * Creates a bitmap options structure to reuse allocated bitmap memory.
	 * 
	 * @param bitmapToRecycle The existing bitmap to use
	 * @param inSampleSize The factor to reduce the bitmap by
	 * 
	 * @return A structure to pass to the bitmap decoder
	 */
	public BitmapFactory.Options createOptionsToRecycle(Bitmap bitmapToRecycle, int inSampleSize) {
		BitmapFactory.Options myoptions = new BitmapFactory.Options();
		// Decoding into inBitmap only works if the recycled bitmap is large enough for the decoded
		// result; inMutable is needed for that reuse.
		myoptions.inBitmap = bitmapToRecycle;
		myoptions.inSampleSize = inSampleSize;
		myoptions.inMutable = true;
		
		 return myoptions;
	}
	
	/**
	 * Gets the estimated size of an ARGB_8888 bitmap in bytes.
	 */
	
	public int getEstimatedBitmapSizeInBytes(int width, int height) {
		return getEstimatedBitmapSizeInBytes(width, height, Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * Gets the estimated size of a bitmap in bytes.
	 */
	
	public int getEstimatedBitmapSizeInBytes(int width, int height, Bitmap.Config config) {
		int bytesPerPixel = getBytesPerPixel(config);
		// Overflows int past about 536 million pixels at 4 bytes each; e.g. 1000x1000 ARGB_8888
		// gives 4,000,000.
		return width * height * bytesPerPixel;
	}

	/**
	 * Gets the estimated number of bytes per pixel used by the given bitmap
	 * config value.
	 */
	
	public int getBytesPerPixel(Bitmap.Config config) {
		int bytesPerPixel;
		
		switch (config) {
			case ALPHA_8:
				bytesPerPixel = 1;
				break;
			
			case RGB_565:
				bytesPerPixel = 2;
				break;
			
			case ARGB_4444:
				// From API 19 on, ARGB_4444 is counted as 4 bytes per pixel instead of 2.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // KitKat
					bytesPerPixel = 4;
				} else {
					bytesPerPixel = 2;
				}
				break;
			
			case ARGB_8888:
				bytesPerPixel = 4;
				break;
			
			default:
				throw new IllegalArgumentException(
						"Unsupported config: " + config);
		}
		
		return bytesPerPixel;
	}
}
