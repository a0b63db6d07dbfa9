/*
 * Turns a dynamic-content manifest XML stream into a DynamicContentManifestDescriptor using a SAX
 * parser. parseManifestToInternalModel builds a namespace-aware parser with external entity
 * loading turned off, gives the stream to a new ManifestHandler, and returns the descriptor that
 * handler filled. Any configuration, SAX or I/O failure is rethrown as an ArticleReaderException,
 * and close is called on the stream whether parsing succeeds or fails. ManifestHandler is a small
 * state machine fed by begin and end element callbacks. It requires a root manifest element, then
 * records the index, overlays and resource attributes according to which element it is inside, and
 * hands every other element to skipTag.
 */
package com.adobe.dpspubs.inspire.articlemodel.parser;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.vo.DynamicContentManifestDescriptor;
import com.adobe.dpspubs.inspire.model.vo.Resource;
import com.adobe.dpspubs.inspire.utils.BaseXmlParser;
import com.adobe.dpspubs.inspire.utils.Version;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

final class DynamicContentManifestXmlSaxParser extends AbstractXmlSaxParser
{
    /**
     * Failures to set a feature are swallowed, so a platform parser that lacks a feature still
     * yields a parser; only a failure of newSAXParser itself reaches the caller.
     */
    private static SAXParser instantiateParser() throws ParserConfigurationException, SAXException
	{
		final SAXParserFactory factory = SAXParserFactory.newInstance();

		try {
			factory.setFeature("http://xml.org/sax/features/namespaces", true);
		} catch (SAXException e) {
			// ignore -- "namespaces"
		}

		// do not resolve external entities
		try {
			// With both kinds of external entity turned off, the parser does not load files or
			// URLs referenced from a DTD. If either feature is unsupported, parsing goes on with
			// the parser's default behaviour.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// ignore -- feature not supported by this parser
		} catch (ParserConfigurationException e) {
			// ignore -- feature not supported by this parser
		}

		return factory.newSAXParser();
	}

	/**
	 * A new parser and handler are built on each call, so calls share no parse state. The stream
	 * is read to the end or to the first error, and close runs in the finally block on every path.
	 */
	static DynamicContentManifestDescriptor parseManifestToInternalModel(final InputStream inManifestXml) throws ArticleReaderException
    {
		try {
			final SAXParser parser = instantiateParser();
			final ManifestHandler handler = new ManifestHandler();
			parser.parse(inManifestXml, handler);
			// The descriptor comes back filled only when the root element was manifest; any other
			// root has already failed with a SAXException.
			return handler._manifestDescriptor;
		} catch (ParserConfigurationException e) {
			throw new ArticleReaderException(e);
		} catch (SAXException e) {
			throw new ArticleReaderException(e);
		} catch (IOException e) {
			throw new ArticleReaderException(e);
		} finally {
			close(inManifestXml);
		}
	}

    private static final class ManifestHandler extends BaseHandler
	{
		private static enum State
		{
            WANT_MANIFEST_TAG,
            INSIDE_MANIFEST_TAG,
            INSIDE_INDEX_TAG,
            INSIDE_OVERLAYS_TAG,
            INSIDE_RESOURCES_TAG,
            INSIDE_RESOURCE_TAG,
        }

		/**
		 * The state starts by expecting the root element. Recognised start tags move it one level
		 * deeper, and end tags move it one level back out.
		 */
		private State _state = State.WANT_MANIFEST_TAG;
		private DynamicContentManifestDescriptor _manifestDescriptor = new DynamicContentManifestDescriptor();

		public ManifestHandler()
        {
        }

        /**
         * A manifest older than MINIMUM_PARSEABLE_FORMAT_VERSION stops the whole parse. A missing
         * targetViewer falls back to the default version. A dateModified value that cannot be
         * parsed is logged and left unset, so the parse still succeeds.
         */
        private static void parseManifestAttributes(final Attributes attributes,
                                                    final DynamicContentManifestDescriptor amd) throws SAXException
        {
            amd.formatVersion = Version.fromString(attributes.getValue("version"));
			if (amd.formatVersion.compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
				throw new SAXException("Manifest version is no longer supported.");
			}

            amd.targetViewerVersion = safeParseVersion(attributes.getValue("targetViewer"), ArticleXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION);

			final String dateModified = attributes.getValue("dateModified");
			if (dateModified != null) {
                try {
                    amd.dateModified = BaseXmlParser.parseDateString(dateModified);
                } catch (ParseException e) {
                    DpsLog.w(DpsLogCategory.CONTENT_PROCESSING, e);
                }
            }
        }

        private static void parseIndexAttributes(final Attributes attributes, final DynamicContentManifestDescriptor amd)
        {
            amd.indexType = attributes.getValue("type");
            amd.indexHRef = attributes.getValue("href");
        }

        private static void parseOverlaysAttributes(final Attributes attributes, final DynamicContentManifestDescriptor amd)
        {
            amd.overlaysHRef = attributes.getValue("href");
        }

        /**
         * An absent length becomes 0. A non-numeric length makes Integer.parseInt throw
         * NumberFormatException. Each resource is stored under its href.
         */
        private void parseResourceAttributes(final Attributes attributes, final DynamicContentManifestDescriptor amd) throws SAXException
        {
            final String href = attributes.getValue("href");
            final Resource resource = new Resource(href,
                                                   attributes.getValue("type"),
                                                   attributes.getValue("length") == null ? 0 : Integer.parseInt(attributes.getValue("length")),
                                                   attributes.getValue("md5"));
            amd.resources.put(href, resource);
        }

		@Override
		protected void onBeginElement(final String name, Attributes attributes) throws SAXException
		{
			// How a start tag is handled depends on where the parser is. At the top only manifest
			// is accepted; inside manifest, index, overlays and resources are recognised; inside
			// resources, only resource is.
			switch (_state) {
			case WANT_MANIFEST_TAG:
				if (!name.equals("manifest")) {
					throw new SAXException("Expected either folio or overlays tag");
				} else {
                    parseManifestAttributes(attributes, _manifestDescriptor);
					_state = State.INSIDE_MANIFEST_TAG;
				}
				break;
			case INSIDE_MANIFEST_TAG:
				if (name.equals("index")) {
					_state = State.INSIDE_INDEX_TAG;
					parseIndexAttributes(attributes,_manifestDescriptor);
				} else if (name.equals("overlays")) {
					_state = State.INSIDE_OVERLAYS_TAG;
					parseOverlaysAttributes(attributes, _manifestDescriptor);
                } else if (name.equals("resources")) {
                    _state = State.INSIDE_RESOURCES_TAG;
                } else {
					skipTag(name);
				}
				break;
            case INSIDE_RESOURCES_TAG:
                if (name.equals("resource")) {
                    _state = State.INSIDE_RESOURCE_TAG;
                    parseResourceAttributes(attributes, _manifestDescriptor);
                } else {
                    skipTag(name);
                }
                break;
            // Child elements of index, overlays and resource carry nothing this handler reads, so
            // they are skipped.
            default:
				skipTag(name);
				break;
			}
		}
	
		@Override
		protected void onEndElement(String name, CharSequence text) throws SAXException
		{
			// Each end tag pops one level. For example,
			// <manifest><resources><resource/></resources></manifest> goes from the top state to
			// manifest, then resources, then resource; the three end tags then lead back through
			// resources and manifest to the top state.
			switch (_state) {
            case INSIDE_MANIFEST_TAG:
                _state = State.WANT_MANIFEST_TAG;
                break;
            case INSIDE_INDEX_TAG:
                _state = State.INSIDE_MANIFEST_TAG;
                break;
            case INSIDE_OVERLAYS_TAG:
                _state = State.INSIDE_MANIFEST_TAG;
                break;
            case INSIDE_RESOURCES_TAG:
                _state = State.INSIDE_MANIFEST_TAG;
                break;
            case INSIDE_RESOURCE_TAG:
                _state = State.INSIDE_RESOURCES_TAG;
                break;
            default:
				break;
			}
		}
	}
}
