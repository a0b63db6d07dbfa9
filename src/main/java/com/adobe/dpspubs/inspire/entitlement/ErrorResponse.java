/*
 * Holds an error reply's HTTP status, code and message; httpStatus stays -1 until set.
 */
package com.adobe.dpspubs.inspire.entitlement;

public class ErrorResponse {

	public static String INVALID_PURCHASE = "INVALID_PURCHASE";
	public static String PROJECT_CONFIGURATION = "PROJECT_CONFIGURATION";

	public int httpStatus = -1;
	public String errorCode = null;
	public String errorMessage = null;
	
}
