package com.adobe.dpspubs.inspire.articlemodel;

import android.graphics.PointF;
import android.graphics.Rect;

/**
 * The Android binding for a pannable image.
 */
public class ImagePanOverlay extends Overlay {
    /// Defines the position within the containing ContentFrame that the asset is anchored to.
    /// The fractional values in the anchorPoint are with respect to the asset size.
    ///
    /// The default values are (0.5, 0.5), treating the origin as central.
    public PointF anchorPoint = new PointF(0.5f, 0.5f);

    /// The image asset used by this overlay
    public Asset asset;

    /// This is the region of the image to be displayed initially
    public Rect initialViewport;

    /**
     * Constructor for {@link ImagePanOverlay}.
     *
     * @param pId The id of this Overlay.
     */
    public ImagePanOverlay(String pId) {
        super(pId);
    }
}
