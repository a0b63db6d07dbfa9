/*
 * Result of a direct sign-in: the HTTP status, the auth token and any server error code, where -1
 * means no status was recorded.
 */
package com.adobe.dpspubs.inspire.entitlement;

public class DirectEntitlementResponse 
{
	public int httpResponseCode;
	public String token;
	public String errorCode;
	
	public DirectEntitlementResponse()
	{
		this.httpResponseCode = -1;
		this.token = null;
		this.errorCode = null;
	}
}
