/*
 * Wraps a bitmap with a reference count starting at 1, plus viewport, draw rectangle and scale
 * data for drawing. When release brings the count to zero, the bitmap goes back to its BitmapPool
 * with the stored options, or is recycled if there is no pool. The wrapper then drops its handle.
 */
package com.adobe.dpspubs.inspire.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

public class RefCountedBitmap {

    private int _referenceCount = 1;

    private Bitmap _bitmap = null;

    private BitmapFactory.Options _options = null;

    private Rect _viewport = null;

    private Rect _drawRect = null;

    private float _scalingFactor = 1.0f;

    private final BitmapPool _pool;

    public RefCountedBitmap(Bitmap bitmap, BitmapFactory.Options options, BitmapPool pool) {
        if (bitmap == null) {
            throw new NullPointerException("Must pass in a non-null bitmap!");
        }

        _bitmap = bitmap;
        _options = options;
        _pool = pool;
    }

    public synchronized Bitmap getBitmap() {
        return _bitmap;
    }

    public synchronized void release() {
        // A release after the count has reached zero is an error, so each holder must release
        // exactly once.
        if (_referenceCount == 0) {
            throw new IllegalStateException("Cannot release a bitmap that has already reached a reference count of 0!");
        }

        _referenceCount--;

        if (_referenceCount == 0 && _bitmap != null) {
            if (_pool != null) {
                // The stored options decide in BitmapPool.returnBitmap whether the bitmap is
                // pooled or recycled.
                _pool.returnBitmap(_bitmap, _options);
            } else {
                _bitmap.recycle();
            }
            // From here on getBitmap returns null.
            _bitmap = null;
        }

    }

    public void setOptions(BitmapFactory.Options options) {
        _options = options;
    }

    public void setViewport(Rect viewport) {
        _viewport = viewport;
    }

    public Rect getViewport() {
        return _viewport;
    }

    public void setDrawRect(Rect drawRect) {
        _drawRect = drawRect;
    }

    public Rect getDrawRect() {
        return _drawRect;
    }

    public void setScalingFactor(float scalingFactor) {
        _scalingFactor = scalingFactor;
    }

    public float getScalingFactor() {
        return _scalingFactor;
    }

    public RefCountedPdfBitmap toPdf() {
        // Moves the bitmap into a new PDF wrapper with its own count of 1. With _bitmap null, a
        // later release of this wrapper only lowers its count and frees nothing.
        RefCountedPdfBitmap refPdfBitmap = new RefCountedPdfBitmap(_bitmap, _options, _pool);
        refPdfBitmap.setScalingFactor(_scalingFactor);
        refPdfBitmap.setViewport(_viewport);
        refPdfBitmap.setDrawRect(_drawRect);

        // We must make sure that RefCountedBitmap now doesn't have a handle to
        // the bitmap.
        _bitmap = null;

        return refPdfBitmap;
    }
}
