package com.adobe.dpspubs.inspire.collectionview.gesture;

import android.view.GestureDetector;

/**
 * Indicates that the implementor may respond to double taps.
 */
public interface HasOnDoubleTapListener {
	/**
	 * @return The {@link GestureDetector.OnDoubleTapListener}.  Does <em>not</em> need to be non-null.
	 */
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
