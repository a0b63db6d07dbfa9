/*
 * Holds a manifest's format and target viewer versions, its resources keyed by string, a list of
 * shared resources and a map from each shared Resource to its DynamicContentSharedResource. All
 * three collections are final and start empty, so they are filled in place. Resource does not
 * override equals or hashCode, so the map finds keys by object identity.
 */
package com.adobe.dpspubs.inspire.model.vo;

import com.adobe.dpspubs.inspire.model.joins.DynamicContentSharedResource;
import com.adobe.dpspubs.inspire.utils.Version;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManifestJsonDescriptor extends EntityDescriptor {

	public Version formatVersion;
	public Version targetViewerVersion;
	public final HashMap<String, Resource> resources;
	public final List<Resource> sharedResources ;
	public final Map<Resource, DynamicContentSharedResource> sharedResourcesMap;

	public ManifestJsonDescriptor()
	{
		this.formatVersion = null;
		this.targetViewerVersion = null;
		this.resources = new HashMap<String, Resource>();
		this.sharedResources = new ArrayList<Resource>();
		this.sharedResourcesMap = new HashMap<Resource, DynamicContentSharedResource>();
	}

}
