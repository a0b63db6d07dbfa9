/*
 * Callback through which rendered page bitmaps arrive, each with its page number, status and crop
 * box.
 */
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Told by a PdfDocument when a page bitmap it was asked for is ready, or has failed (status other
 * than 0, with no bitmap).
 */
public interface IPdfDocumentAdviseSink {
    void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox);
}
