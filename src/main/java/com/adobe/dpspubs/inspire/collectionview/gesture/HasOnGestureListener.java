package com.adobe.dpspubs.inspire.collectionview.gesture;

/**
 * Indicates that the implementor may respond to gestures.
 */
public interface HasOnGestureListener {
	/**
	 * @return The {@link OnGestureListener}.  Does <em>not</em> need to be non-null.
	 */
	public OnGestureListener getOnGestureListener();
}
