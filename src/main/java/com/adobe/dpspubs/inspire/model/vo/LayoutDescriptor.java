/*
 * Describes how cards are laid out: the layout type, cells per line, cell aspect ratio, margins
 * and gutter as strings, the background, islands and card templates. Every field starts as null,
 * so readers need defaults or null checks before unboxing the numeric and Boolean fields.
 */
package com.adobe.dpspubs.inspire.model.vo;

import java.util.List;

public class LayoutDescriptor extends EntityDescriptor {
	
	public String layoutType;
	public Integer cellsPerLine;
	public Float cellAspectRatio;
	public String lateralMargin;
	public String topMargin;
	public String gutter;
	public Integer backgroundColor;
	public Boolean useBackgroundImage;
	public List<IslandDescriptor> islands;
	public List<CardTemplateDescriptor> cardTemplates;
	
	public LayoutDescriptor()
	{
		this.layoutType = null;
		this.cellsPerLine = null;
		this.cellAspectRatio = null;
		this.lateralMargin = null;
		this.topMargin = null;
		this.gutter = null;
		this.backgroundColor = null;
		this.useBackgroundImage = null;
		this.islands = null;
		this.cardTemplates = null;
	}
}
