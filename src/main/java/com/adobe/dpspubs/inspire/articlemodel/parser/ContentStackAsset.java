/*
 * Groups one page's content, scrubber and thumbnail renditions; any may be null.
 */
package com.adobe.dpspubs.inspire.articlemodel.parser;

public class ContentStackAsset
{
	public AssetRendition content;
	public AssetRendition scrubber;
	public AssetRendition thumbnail;
}
