package com.adobe.dpspubs.inspire.utils;

import android.graphics.Point;
import android.graphics.Rect;

import com.adobe.dpspubs.inspire.articlemodel.Dimension;
import com.adobe.dpspubs.inspire.articlemodel.HorizontalJustification;
import com.adobe.dpspubs.inspire.articlemodel.PdfAsset;
import com.adobe.dpspubs.inspire.articlemodel.ScalingBehavior;
import com.adobe.dpspubs.inspire.articlemodel.VerticalJustification;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.image.BitmapFactory;

import javax.inject.Inject;

/**
 * Provides utility functions which operate on PDFs and related objects of types {@link com.adobe.dpspubs.inspire.articlemodel.Dimension Dimension}, {@link android.graphics.Rect Rect}, {@link 
 * com.adobe.dpspubs.inspire.articlemodel.PdfAsset PdfAsset}, etc.
 */
public class PdfUtils {
    
	public static boolean enableMuPDF = true;
	
	@Inject static PreferencesService _preferencesService;

    /**
     * Scales both sides by the same factor and rounds each to the nearest integer, e.g. 1024x768
     * at 0.5 gives 512x384 and 101x51 at 0.5 gives 51x26 (rounding half up).
     */
    public static Dimension calScaledSize(Dimension oldSize, double newScale) {
        return new Dimension((int) Math.round(oldSize.width * newScale), (int) Math.round(oldSize.height * newScale));
    }

    /**
	 * Given a window size and a bounding box, this method calculates the destination rectangle for an overlay sized and positioned according to the supplied parameters.
	 * 
	 * @param windowSize the size of the window or screen area where the overlay will be applied
	 * @param cropBoxSize the size of the bounding box within which the overlay is defined
	 * @param scalingBehavior one of the values defined by {@link com.adobe.dpspubs.inspire.articlemodel.ScalingBehavior ScalingBehavior}, specifies how the supplied zoom or scale factor should be
	 *            interpreted
	 * @param zoomLevel the scale factor used when scalingBehavior is neither ISOMORPHIC nor ANISOMORPHIC
	 * @param vertJustification alignment in vertical dimension
	 * @param horzJustification alignment in horizontal dimension
	 * @return the rectangle defined by the newly calculated bounds, or null if either size is missing
	 */
	public static Rect calculateOverlayRect(Dimension windowSize, Dimension cropBoxSize, ScalingBehavior scalingBehavior, double zoomLevel, VerticalJustification vertJustification,
			HorizontalJustification horzJustification) {
		// Stays null when either size is null or reports isNull(), so callers must handle a null
		// result.
		Rect overlayRect = null;
		
		if (windowSize == null || windowSize.isNull())
			DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateOverlayRect windowSize is null");
		else if (cropBoxSize == null || cropBoxSize.isNull())
			DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateOverlayRect cropBoxSize is null");
		else {		
	        // Ratios of window to crop box per axis, e.g. a 1024x768 window over a 512x512 crop
	        // box gives height 1.5 and width 2.0.
	        double renderHeightScaleFactor = (double) windowSize.height / cropBoxSize.height;
	        double renderWidthScaleFactor = (double) windowSize.width / cropBoxSize.width;
	
	        // ISOMORPHIC fits the whole crop box by using the smaller ratio on both axes (1.5 in
	        // the example above), which keeps the aspect ratio.
	        if (scalingBehavior == ScalingBehavior.ISOMORPHIC) {
	            zoomLevel = Math.min(renderHeightScaleFactor, renderWidthScaleFactor);
	            renderHeightScaleFactor = zoomLevel;
	            renderWidthScaleFactor = zoomLevel;
	        } else if (scalingBehavior != ScalingBehavior.ANISOMORPHIC) {
	            renderHeightScaleFactor = zoomLevel;
	            renderWidthScaleFactor = zoomLevel;
	        }
	
			// The rendered size is clamped to the window, so a zoomLevel above the fit ratio never
			// yields a rect larger than the window, and the offsets below are never negative.
			int renderWidth = (int) Math.min(Math.round(cropBoxSize.width * renderWidthScaleFactor), windowSize.width);
			int renderHeight = (int) Math.min(Math.round(cropBoxSize.height * renderHeightScaleFactor), windowSize.height);
			
			
			int top = 0;
	        int left = 0;
	
	        if (vertJustification == VerticalJustification.TOP) {
	            top = 0;
	        } else if (vertJustification == VerticalJustification.BOTTOM) {
	            top = windowSize.height - renderHeight;
	        } else {
	            // Any justification other than TOP/BOTTOM (including null) centers; integer
	            // division drops a leftover odd pixel, e.g. (768 - 512) / 2 = 128.
	            top = (windowSize.height - renderHeight) / 2;
	        }
	
	        if (horzJustification == HorizontalJustification.LEFT) {
	            left = 0;
	        } else if (horzJustification == HorizontalJustification.RIGHT) {
	            left = windowSize.width - renderWidth;
	        } else {
	            // Any justification other than LEFT/RIGHT (including null) centers, with the same
	            // integer rounding as the vertical case.
	            left = (windowSize.width - renderWidth) / 2;
	        }
			
			overlayRect = new Rect(left, top, left + renderWidth, top + renderHeight);
		}
        
        return overlayRect;
    }
	
    /**
     * Calculates the part of the overlay, scaled by zoomLevel and positioned as by
     * {@link #calculateOverlayRect(Dimension, Dimension, ScalingBehavior, double, VerticalJustification, HorizontalJustification) calculateOverlayRect()}, that lies within viewportRect,
     * expressed relative to the overlay's own origin. The result is empty when the overlay and the viewport do not intersect.
     * 
     * @param windowSize the size of the window or screen area where the overlay will be applied
     * @param cropBoxSize the size of the bounding box within which the overlay is defined
     * @param viewportRect the rectangle within which the overlay will be clipped
     * @param scalingBehavior one of the values defined by {@link com.adobe.dpspubs.inspire.articlemodel.ScalingBehavior ScalingBehavior}, specifies how the supplied zoom or scale factor should be
     *            interpreted
     * @param zoomLevel the scale factor applied to cropBoxSize
     * @param vertJustification alignment in vertical dimension
     * @param horzJustification alignment in horizontal dimension
     * @return the rectangle defining the clipped-to-viewport area
     */
    public static Rect calculateOverlaySrcRectClippedToViewport(Dimension windowSize, Dimension cropBoxSize, Rect viewportRect, ScalingBehavior scalingBehavior,
                                                                double zoomLevel, VerticalJustification vertJustification, HorizontalJustification horzJustification) {
        // Unlike calculateOverlayRect, zoomLevel is applied here directly whatever the
        // scalingBehavior, and the size is not clamped to the window.
        int overlaySrcWidth = (int) Math.round(cropBoxSize.width * zoomLevel);
        int overlaySrcHeight = (int) Math.round(cropBoxSize.height * zoomLevel);

        Rect scaledSrcRect = new Rect(0, 0, overlaySrcWidth, overlaySrcHeight);
        // The offset comes from calculateOverlayRect, which returns null for missing sizes, so
        // both sizes must be present here.
        Point overlaySrcOffset = calculateOverlayOffset(windowSize, cropBoxSize, scalingBehavior, zoomLevel, vertJustification, horzJustification);
        scaledSrcRect.offset(overlaySrcOffset.x, overlaySrcOffset.y);

        // A null or empty viewport skips clipping, so the whole scaled overlay is returned,
        // shifted to its own origin.
        if (viewportRect != null && !viewportRect.isEmpty()) {
            boolean intersects = scaledSrcRect.intersect(viewportRect);
			if (!intersects) {
                scaledSrcRect.setEmpty();
			}
		}
		
        // Converts the clipped rect from window coordinates back to overlay-local coordinates by
        // subtracting the overlay offset; an emptied rect sits at 0,0, which is below the offset
        // and is left as is.
        int left = scaledSrcRect.left >= overlaySrcOffset.x ? scaledSrcRect.left - overlaySrcOffset.x : scaledSrcRect.left;
        int top = scaledSrcRect.top >= overlaySrcOffset.y ? scaledSrcRect.top - overlaySrcOffset.y : scaledSrcRect.top;
        scaledSrcRect.set(left, top, left + scaledSrcRect.width(), top + scaledSrcRect.height());

        return scaledSrcRect;
	}
    
    /**
     * Calculates the maximum scaling factor which may be applied to the PDF identified by asset such that the product of its size and the scaling factor does not exceed {@link 
     * com.adobe.dpspubs.inspire.image.BitmapFactory#MAX_BITMAP_SIZE BitmapFactory.MAX_BITMAP_SIZE}.
     * 
     * @param asset the Asset for the PDF whose maximum scale factor is to be calculated
     * @return the scale factor
     */
    public static float calculateMaxAnchorScalingFactor(PdfAsset asset) {
        float scalingFactor;
        // A missing asset or size yields a neutral factor of 1.
        if (asset == null || asset.size.isNull()) {
			scalingFactor = 1.0f;
		} else {
			int largerSize = Math.max(asset.size.width, asset.size.height);
            // Sized so the longer side just reaches MAX_BITMAP_SIZE; a zero longer side gives
            // Infinity from float division rather than an exception.
            scalingFactor = (float) BitmapFactory.MAX_BITMAP_SIZE / largerSize;
		}
		
        return scalingFactor;
    }
	
    /**
     * Calculates the x and y offsets of the rectangle computed by
     * {@link #calculateOverlayRect(Dimension, Dimension, ScalingBehavior, double, VerticalJustification, HorizontalJustification) calculateOverlayRect()}.
     * 
     * @param windowSize the size of the window or screen area where the overlay will be applied
     * @param cropBoxSize the size of the bounding box within which the overlay is defined
     * @param scalingBehavior one of the values defined by {@link com.adobe.dpspubs.inspire.articlemodel.ScalingBehavior ScalingBehavior}, specifies how the supplied zoom or scale factor should be
     *            interpreted
     * @param zoomLevel the scale factor used when scalingBehavior is neither ISOMORPHIC nor ANISOMORPHIC
     * @param vertJustification alignment in vertical dimension
     * @param horzJustification alignment in horizontal dimension
     * @return the offset described by a newly created {@link android.graphics.Point Point} instance
     */
    private static Point calculateOverlayOffset(Dimension windowSize, Dimension cropBoxSize, ScalingBehavior scalingBehavior,
                                        double zoomLevel, VerticalJustification vertJustification, HorizontalJustification horzJustification) {
		// Computes the whole rect only to take its top-left corner; a null rect from missing sizes
		// throws NullPointerException here.
		Rect rect = calculateOverlayRect(windowSize, cropBoxSize, scalingBehavior, zoomLevel, vertJustification, horzJustification);
        return new Point(rect.left, rect.top);
    }
    
    /**
     * "Strips" the page index designator suffix from the supplied PDF source string.
     * 
     * @param source the string from which the suffix is to be stripped
     * @return a new string representing the original, but without the suffix
     */
    public static String getSourceWithoutPageIndex(String source) {
		// Removes only a trailing "#" followed by digits, e.g. "doc.pdf#12" becomes "doc.pdf"; a
		// "#" elsewhere is kept. A null source throws.
		return source.replaceAll("#[0-9]+$", "");
	}

}
