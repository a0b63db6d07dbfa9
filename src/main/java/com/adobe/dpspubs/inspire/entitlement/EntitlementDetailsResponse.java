/*
 * Response listing entitlement descriptors, each of which can be turned into an Entitlement.
 */
package com.adobe.dpspubs.inspire.entitlement;

import java.util.ArrayList;
import java.util.List;

public class EntitlementDetailsResponse extends EntitlementResponse
{
	public List<EntitlementDescriptor> entitlements; 
	
	public EntitlementDetailsResponse() 
	{
		super();
		
		// Starts as an empty list, so callers never see null here.
		this.entitlements = new ArrayList<EntitlementDescriptor>();
	}
}
