package com.adobe.dpspubs.inspire.articlemodel;

import android.graphics.Color;

/**
 * The Android binding for a content asset overlay, in other words, an overlay which simply displays the given
 * asset along with any transformations set by the user.
 */
public class ImageOverlay extends Overlay {
    /**
     * The color in which the image backgroud will be displayed
     */
    public int backgroundColor = 0;

    /**
     * The scaling behavior of this image.
     */
    public ScalingBehavior scalingBehavior = ScalingBehavior.NONE;

    /**
     * The vertical justification of this image.
     */
    public VerticalJustification verticalJustification = VerticalJustification.CENTER;

    /**
     * The horizontal justification of this image.
     */
    public HorizontalJustification horizontalJustification = HorizontalJustification.CENTER;

    /**
     * The low resolution asset (that is, smaller than the #asset).
     */
    public Asset thumbnail;

    /**
     * The asset to display for this image.  Currently, this can either be an image or a PDF asset.
     */
    public Asset asset;

    /**
     * The background color behind PDF assets.
     */
    public int pdfBackgroundColor = Color.WHITE;

    /**
     * Constructor for {@link ImageOverlay}.
     *
     * @param pId The id of this Overlay.
     */
    public ImageOverlay(String pId) {
        // The background is 0, fully transparent, while the PDF background defaults to opaque
        // white. The assets start null.
        super(pId);
    }
}
