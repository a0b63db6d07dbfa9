/*
 * Dynamic content descriptor with no fields of its own; its empty constructor relies on the
 * superclass defaults.
 */
package com.adobe.dpspubs.inspire.model.vo;

public class DynamicBannerDescriptor extends DynamicContentDescriptor {
	
	public DynamicBannerDescriptor()
	{
		
	}
}
