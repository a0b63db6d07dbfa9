/*
 * Describes a collection: its search settings, navigation and download options, child elements,
 * layout and card templates, plus optional visibility data. isSearch starts as false, and every
 * other field starts as null.
 */
package com.adobe.dpspubs.inspire.model.vo;

import com.adobe.dpspubs.inspire.entitlement.ContentVisibilityResponse;

import java.util.HashMap;
import java.util.List;

public class CollectionDescriptor extends ContentDescriptor {
	
	public Boolean isSearch;
	public String searchKeyword;
	public String openTo;
	public Boolean allowDownload;
	public Boolean isIssue;
	public Integer maxSize;
	public Boolean horizontalNavigation;
	public String readingPosition;
	public ElementsDescriptor elements;
	public LayoutDescriptor layout;
	public List<CardTemplateDescriptor> cardTemplates;
	public HashMap<String, String> restrictedCollectionMap;
	public ContentVisibilityResponse contentVisibilityResponse;

	public CollectionDescriptor()
	{
		isSearch = false;
		searchKeyword = null;
		openTo = null;
		allowDownload = null;
		isIssue = null;
		maxSize = null;
		horizontalNavigation = null;
		readingPosition = null;
		elements = null;
		layout = null;
		cardTemplates = null;
		restrictedCollectionMap = null;
		contentVisibilityResponse = null;
	}
	
	/**
	 * A collection counts as filterable exactly when a visibility response has been attached. The
	 * contents of that response are not examined.
	 */
	public boolean isFilterable()
	{
		return contentVisibilityResponse != null;
	}
}
