package com.adobe.dpspubs.inspire.articlemodel.parser;

import android.net.Uri;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.articlemodel.Dimension;
import com.adobe.dpspubs.inspire.articlemodel.LayoutType;
import com.adobe.dpspubs.inspire.model.vo.ArticleDescriptor;
import com.adobe.dpspubs.inspire.utils.Version;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

final class ArticleXmlSaxParser extends AbstractXmlSaxParser
{
	/**
	 * Namespace support makes localName carry the bare tag name that the handler matches on.
	 * External entities are turned off where the platform allows it.
	 */
	private static SAXParser instantiateParser() throws ParserConfigurationException, SAXException
	{
		final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		try
		{
			parserFactory.setFeature("http://xml.org/sax/features/namespaces", true);
		}
		catch ( SAXException e )
		{
			/**
			 * Ignored when the feature is not supported.
			 */
		}
		try
		{
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch ( Exception e )
		{
			/**
			 * Ignored when the feature is not supported.
			 */
		}
		return parserFactory.newSAXParser();
	}
	
	/**
	 * Parse XML from an input stream and convert it to an internal model, throwing an exception on failure.
	 * NOTE: This method ALWAYS closes the input stream which is passed on!
	 * @param inArticleXml The XML stream, used only to feed the parser.  This input stream is always closed.
	 * @param rootUri The base URI for the source manifest, used for computing resolved URIs for assets.
	 * @param ad The descriptor to fill, or null to create a new one.
	 * @return An ArticleDescriptor holding the data gleaned from the XML.
	 */
	static ArticleDescriptor parseArticleXmlToInternalModel( InputStream inArticleXml, Uri rootUri, ArticleDescriptor ad ) throws ArticleReaderException
	{
		try
		{
			final SAXParser parser = instantiateParser();
			final ArticleXmlHandler articleXmlhandler = new ArticleXmlHandler( rootUri, ad );
			// The handler fills the descriptor as it goes, so a descriptor passed in may be left
			// partly filled if parsing throws.
			parser.parse( inArticleXml, articleXmlhandler );
			return articleXmlhandler._articleDescriptor;
		}
		catch (ParserConfigurationException e)
		{
			throw new ArticleReaderException(e);
		}
		catch (SAXException e)
		{
			throw new ArticleReaderException(e);
		}
		catch (IOException e)
		{
			throw new ArticleReaderException(e);
		}
		finally
		{
			close(inArticleXml);
		}
	}
	
	/**
	 * State machine over article > content > page > rendition. Unknown children of article and
	 * content are skipped; anything but rendition inside page is an error.
	 */
	private final static class ArticleXmlHandler extends AbstractXmlSaxParser.BaseHandler
	{
		ArticleXmlHandler( Uri rootUri, ArticleDescriptor ad )
		{
			super();
			_rootUri = rootUri;
			_articleDescriptor = (ad != null) ? ad : new ArticleDescriptor();
		}
		
		@Override
		protected void onBeginElement( String name, Attributes attributes ) throws SAXException
		{
			switch( _state )
			{
			case WANT_ARTICLE_TAG:
				if( !name.equals("article") )
				{
					throw new SAXException("Expected article tag");
				}
				parseArticleAttributes( attributes, _articleDescriptor );
				_state = State.INSIDE_ARTICLE_TAG;
				break;
			case INSIDE_ARTICLE_TAG:
				if( name.equals("content") )
				{
					_state = State.INSIDE_CONTENT_TAG;
				}
				else
				{
					skipTag( name );
				}
				break;
			case INSIDE_CONTENT_TAG:
				if ( name.equals("page") )
				{
					_asset = new ContentStackAsset();
					_state = State.INSIDE_PAGE_TAG;
				}
				else
				{
					skipTag( name );
				}
				break;
			case INSIDE_PAGE_TAG:
				if( !name.equals("rendition") )
				{
					throw new SAXException("Expected rendition tag");
				}
				parseRenditionAttributes( attributes );
				_state = State.INSIDE_RENDITION_TAG;
				break;
			case INSIDE_RENDITION_TAG:
				// Nothing is expected inside rendition tags
				break;
				
			default:
				break;
			}
		}
		
		@Override
		protected void onEndElement( String name, CharSequence charData ) throws SAXException
		{
			switch( _state )
			{
			case WANT_ARTICLE_TAG:
				break;
			case INSIDE_ARTICLE_TAG:
				// Only skipped tags and handled states reach here, so any end tag in this state is
				// taken as the article's own end tag.
				_state = State.WANT_ARTICLE_TAG;
				break;
			case INSIDE_CONTENT_TAG:
				_state = State.INSIDE_ARTICLE_TAG;
				break;
			case INSIDE_PAGE_TAG:
				// Closing a rendition already moved the state back to INSIDE_PAGE_TAG, so only the
				// page end tag commits the asset.
				if (name.equals("page"))
				{
					// Every page needs exactly one content rendition; scrubber and thumbnail are
					// optional.
					if ( _asset != null && _asset.content != null )
					{
						if( _articleDescriptor.assets == null )
						{
							_articleDescriptor.assets = new ArrayList<ContentStackAsset>();
						}
						_articleDescriptor.assets.add(_asset);
						_asset = null;
					}
					else
					{
						throw new SAXException("Missing content asset rendition in asset");
					}

					_state = State.INSIDE_CONTENT_TAG;
				}
				break;
			case INSIDE_RENDITION_TAG:
				_state = State.INSIDE_PAGE_TAG;
				break;
				
			default:
				break;
			}
		}
		
		/**
		 * Parse information from the top-level article tag.
		 * @throws SAXException 
		 */
		private static void parseArticleAttributes( final Attributes attrs, final ArticleDescriptor ia ) throws SAXException
		{
			ia.formatVersion = Version.fromString( attrs.getValue("version") );
			// Throws before any other field is set, so an unsupported version leaves only
			// formatVersion written.
			if ( ia.formatVersion.compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0 )
			{
				throw new SAXException("Manifest version is no longer supported.");
			}
			ia.isSmoothscrolling = convertToBoolean( attrs.getValue("smoothScrolling") );
			String layoutPolicy = attrs.getValue( "layout" );
			if ( layoutPolicy != null )
			{
				ia.layoutPolicy = LayoutType.fromString( layoutPolicy );
			}
			int articleWidth = convertToInt( attrs.getValue("width") );
			int articleHeight = convertToInt( attrs.getValue("height") );
			ia.dimensions = new Dimension( articleWidth, articleHeight );
		}

		/**
		 * Parse information from each rendition tag.
		 * @throws SAXException 
		 */
		private void parseRenditionAttributes( Attributes attrs ) throws SAXException
		{
			if ( _asset == null )
			{
				throw new java.lang.UnsupportedOperationException("Cannot parse <assetRendition> attributes without current asset");
			}

			final AssetRendition pr = new AssetRendition();

			pr.type = AssetType.fromString( attrs.getValue("type") );
			pr.source = attrs.getValue("href");
			if ( pr.source == null )
			{
				throw new SAXException("Missing href attribute for asset rendition");
			}
			
			pr.uri = resolveAssetUri( _rootUri, pr.source );
			pr.includesOverlays = convertToBoolean( attrs.getValue("includesOverlays") );

			int width = convertToInt( attrs.getValue("width") );
			int height = convertToInt( attrs.getValue("height") );
			pr.size = new Dimension(width, height);
			
			String role = attrs.getValue( "role" );
			// A missing role counts as content. Renditions with any other role are parsed and
			// checked, then dropped.
			if ( role == null || role.equals("content") )
			{
				if ( _asset.content != null )
				{
					throw new SAXException("Duplicate content rendition in asset tag");
				}
				_asset.content = pr;
			}
			else if ( role.equals("scrubber") )
			{
				if ( _asset.scrubber != null )
				{
					throw new SAXException("Duplicate scrubber rendition in asset tag");
				}
				_asset.scrubber = pr;
			}
			else if ( role.equals("thumbnail") )
			{
				if ( _asset.thumbnail != null )
				{
					throw new SAXException("Duplicate thumbnail rendition in asset tag");
				}
				_asset.thumbnail = pr;
			}
		}

		private enum State
		{
			WANT_ARTICLE_TAG,
			INSIDE_ARTICLE_TAG,
			INSIDE_CONTENT_TAG,
			INSIDE_PAGE_TAG,
			INSIDE_RENDITION_TAG, 
		}
		
		/**
		 * Current state of the parser.
		 */
		private State _state = State.WANT_ARTICLE_TAG;
		
		/**
		 * Base URI for relative resolution.
		 */
		private Uri _rootUri = null;
		
		/**
		 * Replaced in the constructor; this initializer only guarantees the field is never null.
		 */
		private ArticleDescriptor _articleDescriptor = new ArticleDescriptor();
		
		/**
		 * The asset currently being read, or null if none.
		 */
		private ContentStackAsset _asset;
	}
}
