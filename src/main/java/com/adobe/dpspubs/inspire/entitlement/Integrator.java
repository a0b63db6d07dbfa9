/*
 * Holds one integrator's id, authentication, account and password URLs, bundle id, base URL and
 * version.
 */
package com.adobe.dpspubs.inspire.entitlement;

public class Integrator {

	public String id = null;
	public String serviceAuthUrl  = null;
	public String bundleId  = null;
	public String createAccountUrl  = null;
	public String forgotPasswordUrl  = null;
	public String baseUrl = null;
	public String version = null;

}
