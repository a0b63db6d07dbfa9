package com.adobe.creativesdk.foundation.internal.utils;

import java.util.UUID;

/**
 * The Class AdobeNetworkUtils.
 */
public class AdobeNetworkUtils {
	
	/**
	 * Generate uuid.
	 *
	 * @return the uuid uppercased
	 */
	public static String generateUuid() {
		 // Uppercased so generated identifiers compare equal to other uppercase UUID strings.
		 return UUID.randomUUID().toString().toUpperCase();
	}
	

}
