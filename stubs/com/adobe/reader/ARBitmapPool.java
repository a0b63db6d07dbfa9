/*
 * Stand-in for the reader engine's tile bitmap pool (the engine's native library cannot be had).
 * Only the members the app calls: bitmaps are made on request and recycled on release.
 */
package com.adobe.reader;

import android.graphics.Bitmap;

public class ARBitmapPool {

    public void onNewPDFDocument() {
    }

    public Bitmap obtainBitmap(int width, int height, boolean hasAlpha) {
        return Bitmap.createBitmap(width, height, hasAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
    }

    public void releaseBitmap(Bitmap bitmap) {
        bitmap.recycle();
    }

    public int[] getPixelBuffer(int width, int height) {
        return new int[width * height];
    }

    public boolean canObtainBitmap(int width, int height, boolean isThumbnail, boolean hasAlpha) {
        return true;
    }

    // A tile is as wide and as high as the screen.
    public int getBitmapWidth(int screenWidth, int screenHeight) {
        return screenWidth;
    }

    public int getBitmapHeight(int screenWidth, int screenHeight) {
        return screenHeight;
    }
}
