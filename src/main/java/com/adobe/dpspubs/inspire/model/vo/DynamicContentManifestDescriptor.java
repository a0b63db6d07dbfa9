/*
 * Describes a dynamic content manifest: format and viewer versions, a modification date, index and
 * overlay references and its resources. The resources map is final and starts empty, so callers
 * fill it in place, while sharedResources stays null until assigned.
 */
package com.adobe.dpspubs.inspire.model.vo;

import com.adobe.dpspubs.inspire.utils.Version;

import java.util.Date;
import java.util.HashMap;

public class DynamicContentManifestDescriptor extends EntityDescriptor {

	public Version formatVersion;
	public Version targetViewerVersion;
	public Date dateModified;
	public String indexType;
	public String indexHRef;
	public String overlaysHRef;
	public final HashMap<String, Resource> resources;
	public Resource[] sharedResources;

	public DynamicContentManifestDescriptor()
	{
		this.formatVersion = null;
		this.targetViewerVersion = null;
		this.dateModified = null;
		this.indexType = null;
		this.indexHRef = null;
		this.overlaysHRef = null;
		this.resources = new HashMap<String, Resource>();
		this.sharedResources = null;
	}

	/**
	 * Calls equals on the constant, so a null indexType yields false instead of throwing. The
	 * match is exact and case-sensitive.
	 */
	public boolean isHtmlIndexType()
	{
		return "text/html".equals(indexType);
	}
}
