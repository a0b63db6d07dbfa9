/*
 * One link: an href and a name, optional downsample data and a map of extra values, all null until
 * assigned.
 */
package com.adobe.dpspubs.inspire.model.vo;

import java.util.Map;

public class LinkDescriptor {
	
	public String href;
	public String name;
	public DownSamplesLinkDescriptor downSamplesDescriptor;
	public Map<String, Object> otherData;
	
	public LinkDescriptor() {
		this.href = null;
		this.name = null;
		this.downSamplesDescriptor = null;
		this.otherData = null;
	}
}
