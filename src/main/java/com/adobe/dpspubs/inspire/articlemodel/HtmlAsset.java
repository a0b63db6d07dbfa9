package com.adobe.dpspubs.inspire.articlemodel;

import android.net.Uri;

/**
 * HTML asset for Android platform.
 */
public class HtmlAsset extends Asset {
    /**
     * Constructor for {@link HtmlAsset}.
     *
     * @param pUri       The uri of the HtmlAsset
     * @param pSource    The source of the HtmlAsset.
     * @param pNaturalSize The size of the HtmlAsset.
     */
    public HtmlAsset(Uri pUri, String pSource, Dimension pNaturalSize) {
        // Adds nothing to Asset and exists so callers can tell HTML content apart by its type.
        super(pUri, pSource, pNaturalSize);
    }
}
