/*
 * Pairs a list of content descriptors with a total item count that is stored apart from the list's
 * size. Both start as null.
 */
package com.adobe.dpspubs.inspire.model.vo;

import java.util.List;

public class ElementsDescriptor extends EntityDescriptor {
	
	public Integer totalNumberOfItems;
	public List<ContentDescriptor> elements;

	public ElementsDescriptor()
	{
		this.totalNumberOfItems = null;
		this.elements = null;
	}
}
