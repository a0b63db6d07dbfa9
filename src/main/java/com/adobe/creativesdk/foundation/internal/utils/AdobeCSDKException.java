/*
 * Abstract base for SDK exceptions that carry a map of extra data, with or without a wrapped
 * cause.
 */
package com.adobe.creativesdk.foundation.internal.utils;

import java.util.HashMap;

public abstract class AdobeCSDKException extends Exception {
	protected HashMap<String, Object> _data;

	public AdobeCSDKException(HashMap<String, Object> data) {
		 super();
		_data = data;
	}
	
	public AdobeCSDKException(HashMap<String, Object> data,  Exception cause) {
		super(cause);
		_data = data;
	}
	
	/**
	 * Returns the map given to the constructor, which may be null.
	 */
	public HashMap<String, Object> getData(){
		return _data;
	}
	

}
