/*
 * Parses an article manifest document with SAX into an ArticleManifestDescriptor.
 * parseArticleManifestToInternalModel builds a namespace-aware parser, with external entity
 * resolution turned off where supported, and feeds the stream to ArticleManifestHandler. It
 * converts configuration, SAX and I/O failures into ArticleReaderException. The handler keeps one
 * state value for the manifest element it is inside. Start tags of manifest, index, overlays and
 * resource copy their attributes into the descriptor, and end tags step the state back out. The
 * descriptor is read from the handler once parsing returns.
 */
package com.adobe.dpspubs.inspire.articlemodel.parser;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.vo.ArticleManifestDescriptor;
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

final class ArticleManifestXmlSaxParser extends AbstractXmlSaxParser {

    private static SAXParser instantiateParser() throws ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        try {
            // If the parser rejects this feature, it keeps its default setting instead of failing
            // creation.
            factory.setFeature("http://xml.org/sax/features/namespaces", true);
        } catch (SAXException e) {
            // Not critical.
        }
        // Do not resolve external entities; not every parser supports these features.
        try {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (SAXException | ParserConfigurationException e) {
        }
        try {
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException | ParserConfigurationException e) {
        }
        // A ParserConfigurationException from this call is not caught here; the caller wraps it.
        return factory.newSAXParser();
    }

    static ArticleManifestDescriptor parseArticleManifestToInternalModel(InputStream inArticleManifestXml)
            throws ArticleReaderException {
        try {
            SAXParser parser = instantiateParser();
            ArticleManifestHandler handler = new ArticleManifestHandler();
            // The handler's element callbacks fill its descriptor during this call, before the
            // descriptor is returned.
            parser.parse(inArticleManifestXml, handler);
            return handler._articleManifestDescriptor;
        } catch (ParserConfigurationException e) {
            throw new ArticleReaderException(e);
        } catch (SAXException e) {
            throw new ArticleReaderException(e);
        } catch (IOException e) {
            throw new ArticleReaderException(e);
        } finally {
            // Runs on both success and failure, after the return value is computed or the
            // exception is built.
            close(inArticleManifestXml);
        }
    }

    /**
     * Tracks nesting with a single state; children of index, overlays or resource elements are
     * skipped through skipTag, which does not change the state.
     */
    private static final class ArticleManifestHandler extends BaseHandler {
        private enum State {
            WANT_MANIFEST_TAG, INSIDE_MANIFEST_TAG, INSIDE_INDEX_TAG, INSIDE_OVERLAYS_TAG, INSIDE_RESOURCES_TAG, INSIDE_RESOURCE_TAG
        }

        private State _state = State.WANT_MANIFEST_TAG;
        /**
         * A new handler is created for each parse, so each parse starts with a fresh descriptor.
         */
        private ArticleManifestDescriptor _articleManifestDescriptor = new ArticleManifestDescriptor();

        private static void parseManifestAttributes(Attributes attributes, ArticleManifestDescriptor amd)
                throws SAXException {
            amd.formatVersion = Version.fromString(attributes.getValue("version"));
            // The version check runs before any other attribute is read. An older manifest
            // therefore aborts the whole parse with a SAXException, which the caller turns into
            // ArticleReaderException.
            if (amd.formatVersion.compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
                throw new SAXException("Manifest version is no longer supported.");
            }
            // Unlike the format version, targetViewer goes through safeParseVersion with a default
            // constant supplied.
            amd.targetViewerVersion = safeParseVersion(attributes.getValue("targetViewer"),
                    ArticleXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION);
            String dateModified = attributes.getValue("dateModified");
            // dateModified is optional. An unparseable value is only logged as a warning and
            // leaves dateModified unset, so the parse continues.
            if (dateModified != null) {
                try {
                    amd.dateModified = BaseXmlParser.parseDateString(dateModified);
                } catch (ParseException e) {
                    DpsLog.w(DpsLogCategory.ARTICLE_PROCESSING, e);
                }
            }
        }

        private static void parseIndexAttributes(Attributes attributes, ArticleManifestDescriptor amd) {
            amd.indexType = attributes.getValue("type");
            amd.indexHRef = attributes.getValue("href");
        }

        private static void parseOverlaysAttributes(Attributes attributes, ArticleManifestDescriptor amd) {
            amd.overlaysHRef = attributes.getValue("href");
        }

        private void parseResourceAttributes(Attributes attributes, ArticleManifestDescriptor amd)
                throws SAXException {
            final String href = attributes.getValue("href");
            // Integer.parseInt throws NumberFormatException for a missing or non-numeric length.
            // That is not a SAXException, so it escapes the catches in
            // parseArticleManifestToInternalModel.
            Resource resource = new Resource(href, attributes.getValue("type"), Integer.parseInt(attributes
                    .getValue("length")), attributes.getValue("md5"));
            // Resources are keyed by href, so a second resource with the same href replaces the
            // first.
            amd.resources.put(href, resource);
        }

        @Override
        protected void onBeginElement(String name, Attributes attributes) throws SAXException {

            switch (_state) {
                case WANT_MANIFEST_TAG:
                    // The root element must be manifest; any other root fails the parse.
                    if (!name.equals("manifest")) {
                        throw new SAXException("Expected either folio or overlays tag");
                    }
                    parseManifestAttributes(attributes, _articleManifestDescriptor);
                    _state = State.INSIDE_MANIFEST_TAG;
                    break;

                case INSIDE_MANIFEST_TAG:
                    if (name.equals("index")) {
                        _state = State.INSIDE_INDEX_TAG;
                        parseIndexAttributes(attributes, _articleManifestDescriptor);
                    } else if (name.equals("overlays")) {
                        _state = State.INSIDE_OVERLAYS_TAG;
                        parseOverlaysAttributes(attributes, _articleManifestDescriptor);
                    } else if (name.equals("resources")) {
                        _state = State.INSIDE_RESOURCES_TAG;
                    } else {
                        // Unknown children of manifest leave the state at INSIDE_MANIFEST_TAG.
                        skipTag(name);
                    }
                    break;

                case INSIDE_RESOURCES_TAG:
                    if (name.equals("resource")) {
                        _state = State.INSIDE_RESOURCE_TAG;
                        parseResourceAttributes(attributes, _articleManifestDescriptor);
                    } else {
                        skipTag(name);
                    }
                    break;

                default:
                    skipTag(name);
                    break;
            }
        }

        @Override
        protected void onEndElement(String name, CharSequence text) throws SAXException {

            // The end tag's name is not checked; the current state alone decides where to step
            // back. For example, </resource> in INSIDE_RESOURCE_TAG returns to
            // INSIDE_RESOURCES_TAG, and </resources> then returns to INSIDE_MANIFEST_TAG.
            switch (_state) {
                case INSIDE_MANIFEST_TAG:
                    // Closing manifest returns to the starting state, and an end tag in that state
                    // falls through the switch unchanged.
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
            }
        }
    }
}
