/*
 * Abstract base for displayable content. It adds titles, abstracts, keywords, product IDs,
 * authorship, advertising and sharing fields and an availability date to the entity fields. The
 * constructor sets these fields to null, so subclasses and readers must treat them as optional.
 */
package com.adobe.dpspubs.inspire.model.vo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class ContentDescriptor extends EntityDescriptor
{
	public String title;
	public String shortTitle;
	public String longAbstract;
	public String shortAbstract;
	public ArrayList<String> keywords;
	public List<String> productIds;
	public String department;
	public String category;
	public String author;
	public String authorUrl;
	/**
	 * isAd is a Boolean, so unboxing it while it is still null throws a NullPointerException.
	 */
	public Boolean isAd;
	public String adType;
	public String adCategory;
	public String advertiser;
	public String importance;
	public String socialShareUrl;
	public String sortValue;
	public Date availabilityDate;

	public ContentDescriptor()
	{
		this.title = null;
		this.shortTitle = null;
		this.longAbstract = null;
		this.shortAbstract = null;
		this.keywords = null;
		this.productIds = null;
		this.department = null;
		this.author = null;
		this.authorUrl = null;
		this.isAd = null;
		this.adType = null;
		this.adCategory = null;
		this.advertiser = null;
		this.importance = null;
		this.socialShareUrl = null;
		this.sortValue = null;
		this.availabilityDate = null;
	}
}
