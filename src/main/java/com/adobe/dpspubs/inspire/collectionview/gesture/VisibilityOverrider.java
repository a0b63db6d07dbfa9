package com.adobe.dpspubs.inspire.collectionview.gesture;

/**
 * Indicates that the implementor may override view visibility.
 */
public interface VisibilityOverrider {
	/**
	 * Returns whether the view should be treated as visible.
	 */
	boolean actingVisible();	
}
