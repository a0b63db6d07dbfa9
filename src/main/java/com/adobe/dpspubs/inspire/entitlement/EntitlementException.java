package com.adobe.dpspubs.inspire.entitlement;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.ViewerException;
import com.adobe.dpspubs.inspire.ViewerExceptionCode;

/**
 * Thrown whenever entitlement related issues occur
 */
public class EntitlementException extends ViewerException  
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param errorCode error code that was handled
	 * @param msg error message
	 */
	public EntitlementException(final ViewerExceptionCode errorCode, final String msg)
	{
		super(errorCode, msg);
	}
	
	/**
	 * @param errorCode error code that was handled
	 * @param msg error message
	 * @param isTemporary whether the error is temporary
	 */
	public EntitlementException(final ViewerExceptionCode errorCode, final String msg, final boolean isTemporary)
	{
		super(errorCode, msg, isTemporary);
	}
	
	/**
	 * This function returns a specific user facing error messages
	 * 
	 * @return a user facing localized message or null
	 */
	@Override
	public String getUserFacingErrorMessage()
	{
		// Only three error codes map to localized text. Every other code returns null, so callers
		// need their own fallback message.
		String result = null;
		
		switch(getErrorCode())
		{
			case INVALID_CREDENTIALS:
			{
				result = MainApplication.getResourceString(R.string.authenticationFailedNotTemporary);
			}
			break;
			
			case INVALID_PURCHASE:
			{
				result = MainApplication.getResourceString(R.string.alert_invalid_purchase);
			}
			break;
			
			case PROJECT_CONFIGURATION:
			{
				result = MainApplication.getResourceString(R.string.alert_missing_shared_secret);
			}
			break;
			
			default:
			break;
		}
		
		return result;
	}	
}
