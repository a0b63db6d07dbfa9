/*
 * Places one card type at a top and left position; all three values start as null.
 */
package com.adobe.dpspubs.inspire.model.vo;

public class IslandDescriptor {
	
	public Integer top;
	public Integer left;
	public String cardType;
	
	public IslandDescriptor()
	{
		this.top = null;
		this.left = null;
		this.cardType = null;
	}
}
