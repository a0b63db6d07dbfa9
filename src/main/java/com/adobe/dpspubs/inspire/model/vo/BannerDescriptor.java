/*
 * Content descriptor that adds only a tap action string, which is null until set.
 */
package com.adobe.dpspubs.inspire.model.vo;

public class BannerDescriptor extends ContentDescriptor
{
	public String tapAction;
	
	public BannerDescriptor()
	{
		this.tapAction = null;
	}
}
