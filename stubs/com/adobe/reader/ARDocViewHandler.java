/*
 * Stand-in for the reader engine's view callback interface (the engine's native library cannot be
 * had). Only the members the app implements.
 */
package com.adobe.reader;

public interface ARDocViewHandler {
    void pageNumChanged(int page);

    void requestCanvasRedraw(int pageNum, double zoomLevel, int width, int height, int xPos, int yPos, int viewMode);

    void zoomAndScrollChanged(double zoomLevel, int scrollableWidth, int scrollableHeight, int xPos, int yPos, boolean animate);

    void viewModeChanged(int newViewMode);
}
