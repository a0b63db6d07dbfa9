/*
 * Stores and retrieves untyped data for each overlay, keyed by the Overlay.
 */
package com.adobe.dpspubs.inspire.content.overlays;

import com.adobe.dpspubs.inspire.articlemodel.Overlay;

public interface IOverlayDataStore {

	Object retrieveDataForOverlay(Overlay ovl);

	void storeDataForOverlay(Overlay ovl, Object data);

}
