package com.adobe.dpspubs.inspire.articlemodel;

import android.net.Uri;

import com.adobe.dpspubs.inspire.utils.PdfUtils;
import com.adobe.mupdf.LinkInfo;

/**
 * PDF asset for Android platform.
 */
public class PdfAsset extends Asset {

    /**
     * Index of the page to be displayed.
     */
    public int pageIndex = 0;

    /**
     * HyperLinks associated for this @link {@link PdfAsset}
     */
    public LinkInfo[] hyperLinks = null;

    /**
     * Constructs a PDFAsset
     *
     * @param pUri       The uri of this PdfAsset
     * @param pSource    The source of this PdfAsset.
     * @param pPageIndex The index of the page to be displayed.
     * @param pNaturalSize The size of the PdfAsset.
     */
    public PdfAsset(Uri pUri, String pSource, int pPageIndex,
                    Dimension pNaturalSize) {
        // The page suffix is removed from the source, so pages of the same PDF share one source
        // and differ only by pageIndex.
        super(pUri, PdfUtils.getSourceWithoutPageIndex(pSource), pNaturalSize);
        pageIndex = pPageIndex;
    }
}
