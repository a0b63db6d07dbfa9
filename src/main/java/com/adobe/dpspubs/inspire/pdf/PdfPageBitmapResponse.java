/*
 * Holds one page render result in public fields, which default to -1 or null until filled.
 */
package com.adobe.dpspubs.inspire.pdf;

import android.graphics.Rect;

import com.adobe.dpspubs.inspire.image.RefCountedPdfBitmap;

public class PdfPageBitmapResponse {
    public int status = -1;

    public int pageNum = -1;

    public RefCountedPdfBitmap refPdfBitmap = null;

    public Rect cropBox = null;
}
