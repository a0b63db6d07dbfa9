package com.adobe.dpspubs.inspire.configuration;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class for parsing Configuration service response
 * 
 */
@Singleton
class ConfigurationParser extends BaseXmlParser {

    /**
     * Constructor for Injection
     */
    @Inject
    public ConfigurationParser() {
    }
    
    /**
     * Parses the config xml document from the input stream into a map.
     * 
     * @param in
     *            The input stream. The object must be closed by the caller.
     * @return A map of string to string for each service endpoint parsed.
     * @throws IOException
     */
    public Map<String, String> parseViewerRoles(InputStream in) throws IOException {
        Map<String, String> endpoints = new HashMap<String, String>();

        try {
            XmlPullParser parser = createParser(in);
            parser.nextTag();
            // The root must be <result>. Any other root raises XmlPullParserException, which
            // callers see as IOException.
            parser.require(XmlPullParser.START_TAG, null, "result");

            // The loop stops at the first END_TAG at this level, </result>, because each child
            // start tag is handed to skipTag or parseEndpoints.
            while ((parser.next()) != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("apis")) {
                    // Intentionally skip <apis>
                    skipTag(parser);
                } else if (name.equals("endpoints")) {
                    // Several <endpoints> blocks merge into one map, and a name repeated in a
                    // later block overwrites the earlier URL.
                    endpoints.putAll(parseEndpoints(parser));
                } else {
                    DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing viewer roles.", name);
                    skipTag(parser);
                }
            }

        } catch (XmlPullParserException e) {
            // Callers get one exception type for both I/O and malformed-XML failures.
            throw new IOException(e);
        }

        return endpoints;
    }

    private Map<String, String> parseEndpoints(XmlPullParser parser) throws XmlPullParserException,
            IOException {
        Map<String, String> endpoints = new HashMap<String, String>();

        parser.require(XmlPullParser.START_TAG, null, "endpoints");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            // A duplicate element name keeps the last value read.
            endpoints.put(name, readXmlTextNoFail(parser));
        }
        return endpoints;
    }
}
