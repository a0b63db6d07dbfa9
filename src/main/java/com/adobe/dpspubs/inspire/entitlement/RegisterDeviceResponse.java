/*
 * Carries the device id and device ticket returned for a registered device.
 */
package com.adobe.dpspubs.inspire.entitlement;

public class RegisterDeviceResponse {

	public String deviceId = null;
	public String deviceTicket = null;

}
