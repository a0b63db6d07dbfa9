/*
 * Holds an article manifest's metadata: format and target viewer versions, modification date,
 * index and overlay references, and a map of resources keyed by string. isHtmlIndexType is the
 * only logic; it compares indexType with text/html, so a null type gives false.
 */
package com.adobe.dpspubs.inspire.model.vo;

import com.adobe.dpspubs.inspire.utils.Version;

import java.util.Date;
import java.util.HashMap;

public class ArticleManifestDescriptor extends EntityDescriptor
{
	public Version	formatVersion = null;
	public Version	targetViewerVersion = null;
	public Date		dateModified = null;
	public String	indexType = null;
	public String	indexHRef = null;
	public String	overlaysHRef = null;

	final public HashMap<String, Resource> resources = new HashMap<String, Resource>();
	public Resource[] sharedResources = null;

	/**
	 * Returns whether the index is HTML
	 * @return true if index is HTML
	 */
	public boolean isHtmlIndexType() {
		return "text/html".equals(indexType);
	}

}
