package com.adobe.dpspubs.inspire.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility class for time functions.
 * 
 */
@Singleton
public class TimeUtils
{
	/**
	 * The empty constructor exists only for injection.
	 */
	@Inject
	public TimeUtils()
	{
	}
}
