/*
 * Stand-in for the reader engine's saved view position (the engine's native library cannot be
 * had). Only the members the app calls.
 */
package com.adobe.reader;

public class ARLastViewedPosition {
    public int mPageNum = 0;
    public double mZoomLevel = 1.0;
}
