/*
 * Content whose data is an Overlay and which runs within a DynamicContentContext, both available
 * through getters.
 */
package com.adobe.dpspubs.inspire.content.overlays;

import com.adobe.dpspubs.inspire.articlemodel.Overlay;
import com.adobe.dpspubs.inspire.collectionview.DynamicContentContext;
import com.adobe.dpspubs.inspire.content.IContent;

public interface IOverlayView extends IContent {
    public Overlay getData();
    public DynamicContentContext getContentContext();
}
