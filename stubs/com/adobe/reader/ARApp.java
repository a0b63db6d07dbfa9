/*
 * Stand-in for the reader engine's application object (the engine's native library cannot be
 * had). Only the members the app calls: it holds the app's bitmap pool, injected by Dagger, and
 * the engine's tile bitmap pool.
 */
package com.adobe.reader;

import android.content.Context;

import com.adobe.dpspubs.inspire.image.BitmapPool;

import javax.inject.Inject;

public class ARApp {
    @Inject
    static BitmapPool _bitmapPool;

    private static ARBitmapPool _arBitmapPool = null;

    public static synchronized void init(Context context) {
        if (_arBitmapPool == null) {
            _arBitmapPool = new ARBitmapPool();
        }
    }

    public static synchronized ARBitmapPool getBitmapPool() {
        return _arBitmapPool;
    }

    // The most heap the engine may use, in kilobytes.
    public static double getMaxHeapLimit() {
        return Runtime.getRuntime().maxMemory() / 1024.0;
    }
}
