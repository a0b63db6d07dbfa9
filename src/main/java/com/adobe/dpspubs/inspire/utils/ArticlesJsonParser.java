/*
 * Reads a JSON array of article records into ArticleDescriptor objects with a Jackson streaming
 * parser. parse walks the array and hands each element to parseArticle. parseArticle fills the
 * descriptor from the top-level id and rootPath and from the fields of a nested metadata object,
 * and reads keyword arrays through _parseStringArray. Each helper consumes its value up to the
 * closing token, so the caller's loop resumes on the next element. The JsonFactory is set by field
 * injection after construction.
 */
package com.adobe.dpspubs.inspire.utils;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.vo.ArticleDescriptor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ArticlesJsonParser {
    @Inject public ArticlesJsonParser() {}

    /**
     * Returns null rather than an empty list when the first token is not an opening bracket; this
     * includes empty input, where the first token is null. An empty array gives an empty list.
     */
    public ArrayList<ArticleDescriptor> parse(InputStream in) throws IOException {
        ArrayList<ArticleDescriptor> articleDescriptors = new ArrayList<ArticleDescriptor>();

        JsonParser jp = _jsonFactory.createParser(in);

        if (JsonToken.START_ARRAY != jp.nextToken()) {
            articleDescriptors = null;
        } else {
            // Each advance lands on an element's opening brace and parseArticle returns after its
            // closing brace, so the next advance reaches the next element or the closing bracket.
            while (jp.nextToken() != JsonToken.END_ARRAY) {
                ArticleDescriptor articleDescriptor = parseArticle(jp);
                articleDescriptors.add(articleDescriptor);
            }
        }

        return articleDescriptors;
    }

    /**
     * Read failures are logged, not thrown. The descriptor is returned with whatever fields were
     * set before the failure, and parse still adds it.
     */
    private ArticleDescriptor parseArticle(JsonParser jp) {
        ArticleDescriptor articleDescriptor = new ArticleDescriptor();
        String fieldName = null;
        String value = null;

        try {
            // Each advance yields a field name, and the advance that follows moves onto its value.
            while (JsonToken.END_OBJECT != jp.nextToken()) {
                fieldName = jp.getCurrentName();
                jp.nextToken();

                if ("id".equals(fieldName)) {
                    articleDescriptor.entityId = jp.getText();
                } else if ("type".equals(fieldName)) {
                } else if ("rootPath".equals(fieldName)) {
                    // The rootPath text becomes a File as given, with no check that it exists.
                    articleDescriptor.root = new File(jp.getText());
                } else if ("metadata".equals(fieldName)) {
                    // Walks the metadata object one field at a time and leaves the parser on its
                    // closing brace, which the outer loop steps past on its next advance.
                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        fieldName = jp.getCurrentName();
                        jp.nextToken();
                        value = jp.getText();

                        // Text equal to the word null in any case is ignored, and Jackson reports
                        // a JSON null with that text too, so such fields keep the descriptor's
                        // defaults.
                        if (value != null && !("null".equalsIgnoreCase(value))) {
                            if ("entityName".equals(fieldName)) {
                                articleDescriptor.name = value;
                            } else if ("title".equals(fieldName)) {
                                articleDescriptor.title = value;
                            } else if ("socialShareUrl".equals(fieldName)) {
                                articleDescriptor.socialShareUrl = value;
                            } else if ("modified".equals(fieldName)) {
                                // Date(String) parses with the legacy Date.parse rules; text it
                                // cannot parse is logged and the field keeps its default.
                                try {
                                    articleDescriptor.modified = new Date(value);
                                } catch (IllegalArgumentException e) {
                                    DpsLog.w(DpsLogCategory.PARSING, "Unparseable date '%s' for field '%s'", value, fieldName);
                                }
                            } else if ("accessState".equals(fieldName)) {
                                articleDescriptor.accessState = value;
                            } else if ("abstract".equals(fieldName)) {
                                articleDescriptor.longAbstract = value;
                            } else if ("hideFromBrowsePage".equals(fieldName)) {
                                // Boolean.valueOf gives true only for the text true in any case;
                                // other text, such as yes or 1, gives false.
                                articleDescriptor.hideFromBrowsePage = Boolean.valueOf(value);
                            } else if ("availabilityDate".equals(fieldName)) {
                                try {
                                    // Parsed and logged the same way as modified, as are published
                                    // and created below.
                                    articleDescriptor.availabilityDate = new Date(value);
                                } catch (IllegalArgumentException e) {
                                    DpsLog.w(DpsLogCategory.PARSING, "Unparseable date '%s' for field '%s'", value, fieldName);
                                }
                            } else if ("isAd".equals(fieldName)) {
                                articleDescriptor.isAd = Boolean.valueOf(value);
                            } else if ("adType".equals(fieldName)) {
                                articleDescriptor.adType = value;
                            } else if ("shortTitle".equals(fieldName)) {
                                articleDescriptor.shortTitle = value;
                            } else if ("adCategory".equals(fieldName)) {
                                articleDescriptor.adCategory = value;
                            } else if ("category".equals(fieldName)) {
                                articleDescriptor.category = value;
                            } else if ("version".equals(fieldName)) {
                                articleDescriptor.version = value;
                            } else if ("shortAbstract".equals(fieldName)) {
                                articleDescriptor.shortAbstract = value;
                            } else if ("authorUrl".equals(fieldName)) {
                                articleDescriptor.authorUrl = value;
                            } else if ("department".equals(fieldName)) {
                                articleDescriptor.department = value;
                            } else if ("advertiser".equals(fieldName)) {
                                articleDescriptor.advertiser = value;
                            } else if ("articleText".equals(fieldName)) {
                                articleDescriptor.articleText = value;
                            } else if ("importance".equals(fieldName)) {
                                articleDescriptor.importance = value;
                            } else if ("published".equals(fieldName)) {
                                try {
                                    articleDescriptor.published = new Date(value);
                                } catch (IllegalArgumentException e) {
                                    DpsLog.w(DpsLogCategory.PARSING, "Unparseable date '%s' for field '%s'", value, fieldName);
                                }
                            } else if ("author".equals(fieldName)) {
                                articleDescriptor.author = value;
                            } else if ("created".equals(fieldName)) {
                                try {
                                    articleDescriptor.created = new Date(value);
                                } catch (IllegalArgumentException e) {
                                    DpsLog.w(DpsLogCategory.PARSING, "Unparseable date '%s' for field '%s'", value, fieldName);
                                }
                            } else if ("keywords".equals(fieldName)) {
                                // The value here is an array's opening bracket, whose text is not
                                // null, so the check above lets it through and the whole array is
                                // read as a list of strings.
                                articleDescriptor.keywords = _parseStringArray(jp);
                            } else {
                                // Unknown fields are logged. skipChildren passes over an object or
                                // array value so that its contents are not read as metadata
                                // fields.
                                DpsLog.w(DpsLogCategory.PARSING, "Unrecognized field '%s'!", fieldName);
                                jp.skipChildren();
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.PARSING, e, "ArticleJsonParser.parseArticle failed");
        }

        return articleDescriptor;
    }

    /**
     * Collects the text of each token until the closing bracket, so it expects a flat array of
     * scalar values.
     */
    private static ArrayList<String> _parseStringArray(JsonParser jp) throws IOException {
        ArrayList<String> stringList = new ArrayList<String>();

        while (jp.nextToken() != JsonToken.END_ARRAY) {
            stringList.add(jp.getText());
        }

        return stringList;
    }

    /**
     * Set by injection after the no-argument constructor; parse needs it assigned first.
     */
    @Inject JsonFactory _jsonFactory;
}
