/*
 * Carries a content-visibility result: a timestamp, a duration, a hash and a map from identifiers
 * to visibility flags.
 */
package com.adobe.dpspubs.inspire.entitlement;

import java.util.HashMap;

public class ContentVisibilityResponse extends EntitlementResponse 
{
	public long timestamp;
	public long duration;
	public String hash;
	public HashMap<String, Boolean> contentVisibilityMap;
	
	public ContentVisibilityResponse() 
	{
		super();
		
		this.timestamp = 0;
		this.duration = -1;
		this.hash = null;
		// The map stays null until a result fills it, so readers must check for null.
		this.contentVisibilityMap = null;
	}
}
