/*
 * Holds one tile: its position index, content asset, bounds rectangle and two thumbnail assets. It
 * also holds an overlay list that starts empty; only the list reference is final, so callers can
 * still add to it.
 */
package com.adobe.dpspubs.inspire.articlemodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class TileData
{
	public final int index;
	public final List<Overlay> overlays = new ArrayList<Overlay>();
	public final Asset content;
	public final Rect bounds;
	public final Asset browseThumbnail;
	public final Asset scrubberThumbnail;
	
	public TileData(int index, Asset content, Rect bounds, Asset browseThumbnail, Asset scrubberThumbnail)
	{
		this.index = index;
		this.content = content;
		this.bounds = bounds;
		this.browseThumbnail = browseThumbnail;
		this.scrubberThumbnail = scrubberThumbnail;
	}
}
