/*
 * Abstract root of the descriptor types, holding the identity, version, timestamp, publication and
 * link fields its subclasses share. Every reference field starts as null, while isSideloaded is a
 * primitive and starts as false.
 */
package com.adobe.dpspubs.inspire.model.vo;

import java.util.Date;
import java.util.Map;

public abstract class EntityDescriptor {
	
	public String selfHref;
	public String entityId;
	public String name;
	public String version;
	public Date published;
	public Date created;
	public Date modified;
	public Boolean isShell;
	public String publicationId;
	public String url;
	public String sortValue;
	/**
	 * Maps names to LinkDescriptor entries and stays null until assigned, so lookups need a null
	 * check.
	 */
	public Map<String, LinkDescriptor> links;
	public boolean isSideloaded;



	public EntityDescriptor()
	{
		this.selfHref = null;
		this.entityId = null;
		this.name = null;
		this.version = null;
		this.published = null;
		this.created = null;
		this.modified = null;
		this.isShell = null;
		this.publicationId = null;
		this.url = null;
		this.sortValue = null;
		this.links = null;
		isSideloaded = false;
	}
}
