/*
 * Describes a publication: its title, product IDs, sharing and search flags, and its top-level
 * collections keyed by string. topLevelContent starts as an empty map, so it can be filled without
 * a null check, while the other fields start as null.
 */
package com.adobe.dpspubs.inspire.model.vo;

import java.util.HashMap;
import java.util.List;

public class PublicationDescriptor extends EntityDescriptor
{
	public String title;
	public List<String> productIds;
	public HashMap<String, CollectionDescriptor> topLevelContent;
	public Boolean socialSharingEnabled;
	public Boolean searchEnabled;
	public Boolean searchPreflightEnabled;
	public Boolean searchProductionEnabled;
	
	public PublicationDescriptor()
	{
		this.title = null;
		this.productIds = null;
		this.topLevelContent = new HashMap<String, CollectionDescriptor>();
		this.socialSharingEnabled = null;
		this.searchEnabled = null;
		this.searchPreflightEnabled = null;
		this.searchProductionEnabled = null;
	}
}
