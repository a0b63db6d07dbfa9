package com.adobe.dpspubs.inspire.utils;

/**
 * This class provides utility functions for extracting primitives from corresponding reference types.
 */
public class PrimitiveUtils {
    
	/**
	 * Null maps to false.
	 */
	public static boolean safeAssign(Boolean value) {
		return value != null ? value : false;
	}

	public static boolean safeAssign(Boolean value, boolean defaultValue) {
		return value != null ? value : defaultValue;
	}

	/**
	 * Null maps to -1, so -1 cannot be told apart from a stored -1.
	 */
	public static int safeAssign(Integer value) {
		return value != null ? value : -1;
	}

	/**
	 * Null maps to -1.0f.
	 */
	public static float safeAssign(Float value) {
		return value != null ? value : -1;
	}
}
