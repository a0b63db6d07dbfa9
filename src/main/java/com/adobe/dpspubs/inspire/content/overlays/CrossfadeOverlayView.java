/*
 * Turns a CrossfadeView, built from the given background, foreground and viewport contents, into
 * an overlay view by adding the image overlay model and its content context. All loading, layering
 * and the crossfade over crossfadeTime are handled by CrossfadeView. The two getters return the
 * constructor's values unchanged.
 */
package com.adobe.dpspubs.inspire.content.overlays;

import android.app.Activity;

import com.adobe.dpspubs.inspire.articlemodel.ImageOverlay;
import com.adobe.dpspubs.inspire.collectionview.DynamicContentContext;
import com.adobe.dpspubs.inspire.content.CrossfadeView;
import com.adobe.dpspubs.inspire.content.IContent;
import com.adobe.dpspubs.inspire.content.LoadPriority;
import com.adobe.dpspubs.inspire.signal.SignalFactory;

/**
 * An image overlay made of layers: a thumbnail shown first, the full image faded in over it, and
 * for PDF images a viewport render for zooming.
 */
public class CrossfadeOverlayView extends CrossfadeView implements IOverlayView {

    private final DynamicContentContext _contentContext;
    private final ImageOverlay _overlay;

    public CrossfadeOverlayView(Activity activity, LoadPriority.ContentType loadingPriority, IContent backgroundView,
                                IContent foregroundView, IContent viewport, SignalFactory signalFactory,
                                DynamicContentContext contentContext, ImageOverlay overlay, int crossfadeTime) {
        // The layer contents and the crossfade time are passed straight to CrossfadeView; this
        // class keeps no reference to them.
        super(activity, loadingPriority, backgroundView, foregroundView, viewport, signalFactory, crossfadeTime);
        _contentContext = contentContext;
        _overlay = overlay;
    }

    @Override
    public ImageOverlay getData() {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }
}
