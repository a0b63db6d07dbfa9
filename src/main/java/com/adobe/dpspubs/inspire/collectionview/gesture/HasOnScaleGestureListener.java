/*
 * Lets an implementor hand callers a listener for scale gestures.
 */
package com.adobe.dpspubs.inspire.collectionview.gesture;

import android.view.ScaleGestureDetector;

public interface HasOnScaleGestureListener {
	ScaleGestureDetector.OnScaleGestureListener getOnScaleGestureListener();
}
