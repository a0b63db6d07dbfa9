/*
 * Stand-in for the MuPDF renderer's link to a URI outside the document. Only the members the app
 * calls.
 */
package com.adobe.mupdf;

public class LinkInfoExternal extends LinkInfo {
    public final String url;

    public LinkInfoExternal(float left, float top, float right, float bottom, String url) {
        super(left, top, right, bottom);
        this.url = url;
    }
}
