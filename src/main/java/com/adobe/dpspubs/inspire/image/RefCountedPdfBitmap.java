/*
 * Adds PDF page data to the reference-counted bitmap: a crop box, a source rectangle and a render
 * time. Pooling and release behave as in the parent class.
 */
package com.adobe.dpspubs.inspire.image;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class RefCountedPdfBitmap extends RefCountedBitmap {

    private Rect _cropBox = null;

    private Rect _sourceRect = null;

    private long _renderedDur = 0;   // How long it took to render the PDF page.

    public RefCountedPdfBitmap(Bitmap bitmap, android.graphics.BitmapFactory.Options options, BitmapPool pool) {
        super(bitmap, options, pool);
    }

    public synchronized void setCropBox(Rect rect) {
        _cropBox = rect;
    }

    public synchronized Rect getCropBox() {
        return _cropBox;
    }

    public synchronized void setSourceRect(Rect rect) {
        _sourceRect = rect;
    }
}
