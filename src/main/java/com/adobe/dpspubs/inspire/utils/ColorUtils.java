/*
 * Builds Android ARGB color ints from color strings and sets alpha from a fraction clamped to 0–1,
 * or replaces an existing color's RGB while keeping its alpha.
 */
package com.adobe.dpspubs.inspire.utils;

import android.graphics.Color;

public class ColorUtils {
	
	public static int parseColor(String color, double alpha){
		// Truncates after scaling, so 0.5 gives 127 and 1.7 gives 255.
		int corrected_alpha = (int)(Math.max(Math.min(alpha, 1), 0) * 255);
		return parseColor(color, corrected_alpha);
	}
	
	public static int parseColor(String color, int alpha){
		// Any alpha in the string is discarded.
		int opaque_color = Color.parseColor(color);
		return Color.argb(alpha, Color.red(opaque_color), Color.green(opaque_color), Color.blue(opaque_color));
	}
	
	public static int setColor(int existingColor, String color){
		return parseColor(color, Color.alpha(existingColor));
	}
	
	public static int setAlpha(int existingColor, double alpha){
		int corrected_alpha = (int)(Math.max(Math.min(alpha, 1), 0) * 255);
		return Color.argb(corrected_alpha, Color.red(existingColor), Color.green(existingColor), Color.blue(existingColor));
	}

}
