/*
 * Holds the state of one article as plain public fields, on top of the dynamic-content and content
 * fields it inherits. The constructor sets every field to null except isParsed, which starts as
 * false. Code that reads these Boolean and Integer fields must check for null before unboxing
 * them.
 */
package com.adobe.dpspubs.inspire.model.vo;

import com.adobe.dpspubs.inspire.articlemodel.Dimension;
import com.adobe.dpspubs.inspire.articlemodel.LayoutType;
import com.adobe.dpspubs.inspire.articlemodel.Overlay;
import com.adobe.dpspubs.inspire.articlemodel.parser.ContentStackAsset;
import com.adobe.dpspubs.inspire.model.Tile;
import com.adobe.dpspubs.inspire.model.enums.Orientation;
import com.adobe.dpspubs.inspire.utils.Version;

import java.util.List;

public class ArticleDescriptor extends DynamicContentDescriptor {
	
	public Boolean hideFromBrowsePage;
	public String accessState;
	public Boolean includeInHome;
	public Boolean isFitToScreen;
	public Integer pages;
	public List<Tile> tiles;
	public LayoutType layoutPolicy;
	public Boolean isSmoothscrolling;
	public Version formatVersion;
	public List<ContentStackAsset> assets;
	public List<Overlay> overlays;
	public Dimension dimensions;
	public Boolean isParsed;
	public String articleText;
	public Orientation orientation;
	public Boolean isLegacyFolioFormat;
	public Boolean isMigrated;
	public Boolean isServedFromPhoneGap;

	public ArticleDescriptor()
	{
		this.hideFromBrowsePage = null;
		this.accessState = null;
		this.includeInHome = null;
		this.isFitToScreen = null;
		this.pages = null;
		this.tiles = null;
		this.layoutPolicy = null;
		this.isSmoothscrolling = null;
		this.formatVersion = null;
		this.assets = null;
		this.overlays = null;
		this.dimensions = null;
		// Unlike the other flags, isParsed is not null after construction, so it can be unboxed
		// without a check until someone assigns null to it.
		this.isParsed = false;
		this.articleText = null;
		this.orientation = null;
		this.isLegacyFolioFormat = null;
		this.isMigrated = null;
		this.isServedFromPhoneGap = null;
	}
}
