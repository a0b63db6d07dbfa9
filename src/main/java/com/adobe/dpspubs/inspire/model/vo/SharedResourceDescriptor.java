/*
 * Entity descriptor that adds only a lastModified string, which is null until set.
 */
package com.adobe.dpspubs.inspire.model.vo;

public class SharedResourceDescriptor extends EntityDescriptor {

	public String lastModified;

	public SharedResourceDescriptor()
	{
		super();
		this.lastModified = null;
	}
}
