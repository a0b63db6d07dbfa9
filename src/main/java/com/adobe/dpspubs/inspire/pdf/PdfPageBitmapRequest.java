package com.adobe.dpspubs.inspire.pdf;

import android.graphics.Rect;

import com.adobe.dpspubs.inspire.articlemodel.Dimension;
import com.adobe.dpspubs.inspire.articlemodel.HorizontalJustification;
import com.adobe.dpspubs.inspire.articlemodel.ScalingBehavior;
import com.adobe.dpspubs.inspire.articlemodel.VerticalJustification;

public class PdfPageBitmapRequest {
    // File path of the pdf file.
    public String filePath = null;

    // Page number
    public int pageNum = -1;

    // Zoom level.
    public double zoomLevel = 1.0;
    /**
     * Carried with the request; the MuPDF render uses only zoomLevel.
     */
    public double anchorZoomLevel = 1.0;

    // Rectangle to be drawn into the bitmap.
    public Rect srcRect = null;

    // Size of the page in page units.
    public Dimension declaredSize = null;

    public Dimension windowSize = null;

    public Rect viewportRect = null;
    public Rect drawRect = null;

    /**
     * Passed unchanged to MuPDF drawPage.
     */
    public boolean isOverlay = false;

    public ScalingBehavior scalingBehavior = null;
    public HorizontalJustification horizontalJustification = HorizontalJustification.LEFT;
    public VerticalJustification verticalJustification = VerticalJustification.TOP;
}
