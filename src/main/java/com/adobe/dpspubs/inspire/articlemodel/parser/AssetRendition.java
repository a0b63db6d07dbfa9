package com.adobe.dpspubs.inspire.articlemodel.parser;

import android.net.Uri;

import com.adobe.dpspubs.inspire.articlemodel.Dimension;

/**
 * Represents one rendition of a page asset (content, scrubber or thumbnail).
 */
class AssetRendition
{
	public Dimension size;
    /**
     * uri holds the same path resolved against the manifest root.
     */
    public String source;  // raw href from the rendition tag
    public AssetType type;
    public Uri uri;
    public boolean includesOverlays = false;
    public boolean paginated = false;
}
