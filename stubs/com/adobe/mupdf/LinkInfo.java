/*
 * Stand-in for the MuPDF renderer's link record: a hyperlink area on a PDF page, in page units
 * with the origin at the page's top left. Only the members the app calls.
 */
package com.adobe.mupdf;

import android.graphics.RectF;

public class LinkInfo {
    // The link's area on the page.
    public final RectF rect;

    // The area scaled to view coordinates; set by the app.
    public RectF scaledRect;

    public LinkInfo(float left, float top, float right, float bottom) {
        rect = new RectF(left, top, right, bottom);
    }
}
