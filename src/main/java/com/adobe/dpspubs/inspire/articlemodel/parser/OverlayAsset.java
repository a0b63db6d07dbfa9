/*
 * Holds one overlay asset's id, source, tag and size, with its type defaulting to RASTER.
 */
package com.adobe.dpspubs.inspire.articlemodel.parser;

import com.adobe.dpspubs.inspire.articlemodel.Dimension;

class OverlayAsset
{
    public String id;
    public String source;
    public String tag;
    public AssetType type = AssetType.RASTER;
    public Dimension size;
}
