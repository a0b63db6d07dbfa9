package com.adobe.dpspubs.inspire.articlemodel;

import android.net.Uri;

/**
 * Raster asset for Android platform.
 */
public class RasterAsset extends Asset {
	/**
	 * Constructor for {@link RasterAsset}.
	 * @param pUri The uri of the RasterAsset
	 * @param pSource The source of the RasterAsset.
	 * @param pNaturalSize The size of the RasterAsset.
	 */
	public RasterAsset(Uri pUri, String pSource, Dimension pNaturalSize){
		// Adds nothing to Asset; the type alone marks the content as raster.
		super(pUri, pSource, pNaturalSize);
	}
}
