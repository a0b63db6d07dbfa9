/*
 * Holds one tile's fixed data: its index, content asset, dimensions, bounds, overlays and two
 * thumbnail assets, all set once at construction except the overlay list.
 */
package com.adobe.dpspubs.inspire.model;

import android.graphics.Rect;

import com.adobe.dpspubs.inspire.articlemodel.Asset;
import com.adobe.dpspubs.inspire.articlemodel.Dimension;
import com.adobe.dpspubs.inspire.articlemodel.Overlay;

import java.util.ArrayList;
import java.util.List;

public class Tile
{
	public final int index;
	public final Asset content;
	public final Dimension dimensions;
	public final Rect bounds;
	/**
	 * Starts empty and the constructor never fills it; the list itself stays mutable, so overlays
	 * are added after construction.
	 */
	public final List<Overlay> overlays = new ArrayList<Overlay>();
	public final Asset browseThumbnail;
	public final Asset scrubberThumbnail;

	public Tile(int index, Asset content, Dimension dimensions, Rect bounds, Asset browseThumbnail, Asset scrubberThumbnail)
	{
		this.index = index;
		this.content = content;
		this.dimensions = dimensions;
		this.bounds = bounds;
		this.browseThumbnail = browseThumbnail;
		this.scrubberThumbnail = scrubberThumbnail;
	}
}
