/*
 * Pairs a fixed Tile reference with a mutable load state that starts at NONE and changes only
 * through setLoadState; nothing restricts which state may follow which.
 */
package com.adobe.dpspubs.inspire.collectionview.controller;

import com.adobe.dpspubs.inspire.model.Tile;

public class FixedLayoutTileHelper {
	public final Tile tile;
	private TileLoadState _loadState = TileLoadState.NONE;
	
	public FixedLayoutTileHelper(Tile tile) {
		this.tile = tile;
	}
	
	public TileLoadState getLoadState() {
		return _loadState;
	}
	
	public void setLoadState(TileLoadState state) {
		_loadState = state;
	}
	
	public enum TileLoadState {
		NONE,
		TILE_ASSETS_AND_OVERLAYS
	}
}
