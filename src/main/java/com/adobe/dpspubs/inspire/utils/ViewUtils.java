package com.adobe.dpspubs.inspire.utils;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Single shared instance whose methods only forward to the Android view calls.
 */
@Singleton
public class ViewUtils {
	@Inject
	public ViewUtils() {
	}

	/**
	 * This is a wrapper so you can unit test things using Views more easily.
	 */
	public boolean isAttachedToWindow(final View v) {
		return ViewCompat.isAttachedToWindow(v);
	}
	
    /**
     * This is a wrapper so you can unit test things using Views more easily.
     */
	public void addView(final ViewGroup viewGroup, final View child) {
	    viewGroup.addView(child);
	}
}
