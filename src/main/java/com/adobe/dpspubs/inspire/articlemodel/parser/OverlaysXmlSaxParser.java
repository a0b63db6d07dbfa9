/*
 * Reads an article's overlays XML with a SAX parser into an ArticleDescriptor, reusing the folio
 * parser's ArticleHandler so overlays get the same treatment as in a folio. The orientation is
 * fixed first, because the handler keeps only the bounds and assets of that orientation. Every
 * parser or I/O failure comes out as ArticleReaderException.
 */
package com.adobe.dpspubs.inspire.articlemodel.parser;

import android.net.Uri;

import com.adobe.dpspubs.inspire.model.enums.Orientation;
import com.adobe.dpspubs.inspire.model.vo.ArticleDescriptor;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Parses the overlays document of an article (the manifest's overlays href) into the
 * ArticleDescriptor that ArticleXmlSaxParser filled from Article.xml.
 *
 * The document has the grammar of the overlays section of a folio, handled by the
 * FolioXmlSaxParser handler: an {@code <overlays>} root holding {@code <overlay id type>}
 * elements, each with {@code <portraitBounds>}/{@code <landscapeBounds>} rectangles and a
 * {@code <data>} element whose children depend on the type. Containers and slideshows are turned
 * into multi-state overlays, buttons and scrollable frames afterwards by ArticleXmlReader.
 *
 * Article.xml has no orientation, only dimensions: a wider than high article is read as
 * landscape, any other as portrait, and the overlay bounds and assets of that orientation are
 * kept.
 */
final class OverlaysXmlSaxParser extends AbstractXmlSaxParser
{
	/**
	 * Builds a new factory and parser on each call, asks for namespace awareness, and switches off
	 * external general and parameter entities so entity references are not resolved from outside
	 * the document.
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
			// Ignored when the feature is not supported.
		}
		// This catch takes any exception, wider than the one above, so a factory that rejects
		// either feature still yields a parser.
		try
		{
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch ( Exception e )
		{
			// Ignored when the feature is not supported.
		}
		return parserFactory.newSAXParser();
	}

	/**
	 * Adds the overlays of the document to ad.overlays. The input stream is always closed.
	 * @param ad The descriptor to fill, or null to create a new one.
	 */
	static ArticleDescriptor parseOverlaysXmlToInternalModel( InputStream inOverlaysXml, Uri rootUri, ArticleDescriptor ad ) throws ArticleReaderException
	{
		try
		{
			final ArticleDescriptor articleDescriptor = (ad != null) ? ad : new ArticleDescriptor();
			// An orientation already on the descriptor is kept.
			if ( articleDescriptor.orientation == null )
			{
				// For example, dimensions 1024 x 768 give LANDSCAPE; 768 x 1024, a square, or no
				// dimensions at all give PORTRAIT.
				articleDescriptor.orientation = (articleDescriptor.dimensions != null
						&& articleDescriptor.dimensions.width > articleDescriptor.dimensions.height)
						? Orientation.LANDSCAPE : Orientation.PORTRAIT;
			}
			final SAXParser parser = instantiateParser();
			// The handler writes overlays straight into the descriptor that is returned, so a
			// descriptor passed in is filled in place.
			parser.parse( inOverlaysXml, new FolioXmlSaxParser.ArticleHandler( rootUri, articleDescriptor ) );
			return articleDescriptor;
		}
		catch (ParserConfigurationException e)
		{
			// All three failure kinds are wrapped the same way, with the original exception as the
			// cause.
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
			close(inOverlaysXml);
		}
	}
}
