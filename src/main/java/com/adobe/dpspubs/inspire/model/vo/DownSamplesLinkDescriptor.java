/*
 * Wraps one map from Integer keys to String values, which is null until assigned.
 */
package com.adobe.dpspubs.inspire.model.vo;

import java.util.Map;

public class DownSamplesLinkDescriptor {
	
	public Map<Integer, String> downSamples;

	public DownSamplesLinkDescriptor()
	{
		this.downSamples = null;
	}
}
