/*
 * Maps a rendition's type attribute to one of three asset kinds by case-insensitive name match;
 * HTML matches "web", and unknown names throw.
 */
package com.adobe.dpspubs.inspire.articlemodel.parser;

enum AssetType
{
	RASTER("raster"),
	PDF("pdf"),
	HTML("web");

	AssetType(String assetType)
	{
		_name = assetType;
	}

	@Override
	public String toString()
	{
		return _name;
	}

	static AssetType fromString( String assetType )
	{
		for ( AssetType type : values() )
		{
			if ( assetType.equalsIgnoreCase(type.toString()) )
			{
				return type;
			}
		}
		throw new IllegalArgumentException( "Unknown asset type" );
	}

	private String _name;
}
