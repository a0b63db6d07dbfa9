/*
 * The fields are copied one by one into an Entitlement by its descriptor constructor, which joins
 * sources into one comma-separated column.
 */
package com.adobe.dpspubs.inspire.entitlement;

import java.util.List;

/**
 * Plain data describing an entitlement, used to build {@link Entitlement} objects.
 */
public class EntitlementDescriptor 
{
	public String 		productId;		 
    /**
     * A null or empty list leaves the built entitlement with no stored sources.
     */
    public List<String> sources;
    public String 		subscriberId;	 
    public String 		subscriberType;	 
    public long 		duration;		 
    public long 		timeStamp; 		 
    /**
     * A non-null ticket is what makes the built Entitlement count as an entitlement and get
     * persisted.
     */
    public String 		accessTicket;	 
    public String 		signature;
    public String 		signingKeyId;
    
    public EntitlementDescriptor()
    {
    	productId 		= null;
        sources 		= null;
        subscriberId 	= null;
        subscriberType  = null;
        duration 		= 0;
        timeStamp 		= 0;
        accessTicket	= null;
        signature 		= null;
        signingKeyId	= null;
    }
}
