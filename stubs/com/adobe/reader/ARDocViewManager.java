/*
 * Stand-in for the reader engine's view of an open document (the engine's native library cannot
 * be had, so no document is ever open). Only the members the app calls; each answers as for an
 * empty document.
 */
package com.adobe.reader;

import android.graphics.Canvas;
import android.graphics.Rect;

public class ARDocViewManager {

    public long getNativeDocViewManager() {
        return 0;
    }

    public int getNumPages() {
        return 0;
    }

    public int getCurrentPageNumber() {
        return 0;
    }

    public void gotoPage(int pageNum) {
    }

    public void setInitialView(ARLastViewedPosition position) {
    }

    public Rect getPageGeometry(int pageNum) {
        return new Rect();
    }

    public void setWindowSize(int width, int height) {
    }

    public void resetAllZoomLevels(double[] zoomLevels) {
    }

    public void setCurrentZoomLevelAndScrollOffset(double zoomLevel, int xPos, int yPos) {
    }

    // Nothing is painted: 0 is not the complete state.
    public int paintCanvas(Canvas canvas, int pageNum, double zoomLevel, Rect srcRect, Rect destRect, boolean isOverlay) {
        return 0;
    }

    public void cancelPaintCanvas() {
    }

    public void release() {
    }
}
