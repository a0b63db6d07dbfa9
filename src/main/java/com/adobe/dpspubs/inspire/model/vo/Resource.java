/*
 * Immutable record of one resource, holding its href, type, length and md5.
 */
package com.adobe.dpspubs.inspire.model.vo;

public class Resource implements Comparable<Resource>{
	public final String href;
	public final String type;
	public final int length;
	public final String md5;
	
	public Resource(String href, String type, int length, String md5)
	{
		this.href = href;
		this.type = type;
		this.length = length;
		this.md5 = md5;
	}

	@Override
	public int compareTo(Resource another) {
		if(another != null && length >= another.length)
		{
			if(length > another.length)
				return -1;
			else
				return 0;
		}
		else
			return 1;
	}
}
