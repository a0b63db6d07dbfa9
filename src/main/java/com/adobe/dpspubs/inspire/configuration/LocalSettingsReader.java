/*
 * Reads the bundled application settings XML resource into a flat map. A nested parser walks the
 * root element, descends only into Android, and turns nested element paths into slash-joined keys
 * that hold each element's trimmed text. Some names matched by prefix are collected into lists
 * instead: Rendition sizes become Dimension objects and PublicationIdChoice attributes become
 * string pairs. A store element under Marketplace records its own name. Parse failures are logged,
 * not thrown, so callers may get a partial or empty map.
 */
package com.adobe.dpspubs.inspire.configuration;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;

import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.articlemodel.Dimension;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.utils.BaseXmlParser;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reader for settings located in a static XML file.
 * 
 */
@Singleton
class LocalSettingsReader {

    private Context _context;

    @Inject
    public LocalSettingsReader(Context context) {
        _context = context;
    }

    public Map<String, Object> getSettings() {
        // A new map is filled on every call, so nothing is cached, and entries added before a
        // failure are still returned.
        Map<String, Object> settings = new HashMap<String, Object>();

        try {
            AppSettingsXmlParser.parseAppSettingsXml(
                    _context.getResources().openRawResource(R.raw.application_settings), settings);
        } catch (Resources.NotFoundException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to find the application-settings.xml file", e);
        } catch (XmlPullParserException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
        }

        return settings;
    }

    /**
     * The map passed in is the only state, and every recursive call writes into it.
     */
    private static class AppSettingsXmlParser extends BaseXmlParser {
        
        public static void parseAppSettingsXml(InputStream in, Map<String, Object> settings)
                throws XmlPullParserException, IOException {
            XmlPullParser parser = createParser(in);
            parser.nextTag();

            try {
                int eventType = parser.getEventType();
                // The loop ends on the first END_TAG returned at this level, so it relies on child
                // handling having consumed the children's own end tags.
                while (eventType != XmlPullParser.END_TAG) {
                    eventType = parser.getEventType();
                    if (eventType == XmlPullParser.START_TAG) {
                        String name = parser.getName();

                        // The Settings root needs no handling; the next() call below simply steps
                        // into its children.
                        if ("Settings".equals(name)) {

                        } else if ("Android".equals(name)) {
                            processAndroidTag(parser, settings);

                        } else {
                            // Any other element here is handed to skipTag, which never receives
                            // the map, so it adds nothing.
                            skipTag(parser);
                        }
                    }
                    eventType = parser.next();
                }
            } finally {
                // Closing here covers both normal completion and a thrown parse error. A failure
                // on close is swallowed, so the original exception still reaches getSettings.
                if(in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        //ignore cause already handling out side
                    }
                }
            }
        }

        @SuppressWarnings("unchecked")
        private static void processAndroidTag(XmlPullParser parser, Map<String, Object> settings)
                throws XmlPullParserException, IOException {
            // Steps past the Android start tag, so processSubTag begins at its first child or
            // whitespace with an empty key prefix.
            parser.next();
            processSubTag(parser, settings, "");
        }

        /**
         * Handles arrays through matching on names in a hard coded way
         */
        @SuppressWarnings("unchecked")
        private static void processSubTag(XmlPullParser parser, Map<String, Object> settings, String prefix)
                throws XmlPullParserException, IOException {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_TAG) {
                eventType = parser.getEventType();
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    // Rendition attributes are collected into a list, but the element then still
                    // goes through the generic text handling below.
                    if (prefix.startsWith("SupportedRenditions") && name.equals("Rendition")) {
                        processRenditionTag(parser, settings);
                    } else if (prefix.startsWith("Backdoor/PublicationIdChoices") && name.equals("PublicationIdChoice")) {
                        processPairChoiceTag(parser, settings, "Backdoor/PublicationIdChoices");
                    }

                    String value = readXmlTextNoFail(parser).trim();
                    // Example: Android > Marketplace > GooglePlay gives prefix "Marketplace/" and
                    // name "GooglePlay", so "Marketplace" maps to "GooglePlay". A later Amazon or
                    // Samsung element would overwrite it.
                    if (prefix.startsWith("Marketplace") && 
                            (name.equals("GooglePlay") || name.equals("Amazon") || name.equals("Samsung"))) {
                        settings.put("Marketplace", name);
                    } 
                    
                    // Non-empty trimmed text makes the element a leaf stored under prefix plus
                    // name. Empty text treats it as a container whose children are read with
                    // "name/" added to the prefix.
                    if (!Strings.isNullOrEmpty(value)) {
                        settings.put(prefix.concat(name), value);
                    } else {
                        processSubTag(parser, settings, prefix.concat(name + "/"));
                    }
                }
                eventType = parser.next();
            }
            
        }

        @SuppressWarnings("unchecked")
        private static void processRenditionTag(XmlPullParser parser, Map<String, Object> settings) {
            String shortEdgeString = parser.getAttributeValue(null, "ShortEdge");
            String longEdgeString = parser.getAttributeValue(null, "LongEdge");

            if (shortEdgeString == null || longEdgeString == null) {
                return;
            }

            // Ints.tryParse returns null for non-numeric text, so a missing or malformed edge
            // causes the element to be skipped without logging.
            Integer shortEdge = Ints.tryParse(shortEdgeString);
            Integer longEdge = Ints.tryParse(longEdgeString);

            if (shortEdge == null || longEdge == null) {
                return;
            }
            // The list is created on first use and stored under the same key, so every Rendition
            // adds to one shared collection.
            Collection<Dimension> renditions = (Collection<Dimension>) settings.get("SupportedRenditions");
            if (renditions == null) {
                renditions = new ArrayList<Dimension>();
                settings.put("SupportedRenditions", renditions);
            }

            /*
             * We don't explicitly do any validation against image renditions here. 
             * Whatever rendition size(s) are specified in application_settings.xml 
             * will be taken as supported rendition dimensions.
             */
            try {
                // The long edge goes first: ShortEdge="768" LongEdge="1024" adds Dimension(1024,
                // 768). If the constructor rejects the values, the rejection is logged and the
                // element skipped.
                renditions.add(new Dimension(longEdge, shortEdge));
            } catch (IllegalArgumentException e) {
                DpsLog.e(DpsLogCategory.SETTINGS, e);
            }
        }
        
        @SuppressWarnings("unchecked")
        private static void processPairChoiceTag(XmlPullParser parser, Map<String, Object> settings, String prefix) {
            String name = parser.getAttributeValue(null, "Name");
            String value = parser.getAttributeValue(null, "Value");

            if (name == null || value == null) {
                return;
            }

            // Pairs accumulate under the prefix passed in, so Name="A" Value="1" appends the pair
            // (A, 1) to that key's list.
            Collection<Pair<String, String>> pairChoices = (Collection<Pair<String, String>>) settings.get(prefix);
            if (pairChoices == null) {
                pairChoices = new ArrayList<Pair<String, String>>();
                settings.put(prefix, pairChoices);
            }

            try {
                pairChoices.add(new Pair<String, String>(name, value));
            } catch (IllegalArgumentException e) {
                DpsLog.e(DpsLogCategory.SETTINGS, e);
            }
        }
    }
    
}
