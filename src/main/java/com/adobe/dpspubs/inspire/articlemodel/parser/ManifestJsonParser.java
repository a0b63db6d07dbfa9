/*
 * Reads a manifest JSON stream token by token, using a Jackson parser from the injected
 * JsonFactory, and fills a ManifestJsonDescriptor. The top-level version and targetViewer fields
 * become Version values, and the dateModified value is passed over. Each object in the resources
 * array under _links becomes a Resource stored by href; a resource whose type is the symbolic-link
 * JSON type is also added to sharedResources. Other top-level fields are logged and skipped.
 */
package com.adobe.dpspubs.inspire.articlemodel.parser;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.vo.ManifestJsonDescriptor;
import com.adobe.dpspubs.inspire.model.vo.Resource;
import com.adobe.dpspubs.inspire.utils.Version;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ManifestJsonParser
{
    @Inject
    JsonFactory _jsonFactory;
    
    @Inject
    public ManifestJsonParser()
    {
    }
    
    /**
     * The outer loop reads one top-level field per iteration: it reads the name, advances to the
     * value, then consumes that value. The loop ends at the root END_OBJECT, and a null token
     * means the input ran out first.
     */
    public ManifestJsonDescriptor parse(InputStream in) throws IOException
    {
        ManifestJsonDescriptor manifestJsonDescriptor = new ManifestJsonDescriptor();
        JsonParser jp = _jsonFactory.createParser(in);
        // Assumes the first token is START_OBJECT; no check is made. A stream that ends before
        // the root object closes, an empty one included, fails instead of looping.
        jp.nextToken();   // skip root {
        JsonToken token;
        while ((token = jp.nextToken()) != JsonToken.END_OBJECT) {
            if (token == null) {
                throw new IOException("Manifest stream ended before the root object closed.");
            }
            String fieldName = jp.getCurrentName();
            // Advancing to the value token lets getText read a scalar, and lets skipChildren jump
            // past an object or array to its matching end token.
            jp.nextToken();
            if ("version".equals(fieldName)) {
                manifestJsonDescriptor.formatVersion = Version.fromString(jp.getText());
            }
            else if ("targetViewer".equals(fieldName)) {
                manifestJsonDescriptor.targetViewerVersion = Version.fromString(jp.getText());
            }
            else if ("dateModified".equals(fieldName)) {
            }
            else if ("_links".equals(fieldName)) {
                // Each iteration starts at the name of a link category. Only resources is read;
                // any other category goes to skipChildren.
                while (jp.nextToken() != JsonToken.END_OBJECT) {    // parse all link categories
                    fieldName = jp.getCurrentName();
                    if ("resources".equals(fieldName)) {
                        jp.nextToken();    // skip array start
                        // Each array element is one resource object. Fields missing from that
                        // object keep their defaults, which are null strings and a length of 0.
                        while (jp.nextToken() != JsonToken.END_ARRAY) { // parse all resources
                            String href = null;
                            String type = null;
                            int length = 0;
                            String md5 = null;
                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                fieldName = jp.getCurrentName();
                                jp.nextToken();
                                if ("href".equals(fieldName)) {
                                    href = jp.getText();
                                }
                                else if ("type".equals(fieldName)) {
                                    type = jp.getText();
                                }
                                else if ("length".equals(fieldName)) {
                                    // getIntValue needs a numeric token here; a length written as
                                    // a string makes Jackson throw, and the whole parse fails.
                                    length = jp.getIntValue();
                                }
                                else if ("md5".equals(fieldName)) {
                                    md5 = jp.getText();
                                }
                                else {
                                    jp.skipChildren();
                                }
                            }
                            Resource resource = new Resource(href, type, length, md5);
                            manifestJsonDescriptor.resources.put(href, resource);
                            // Symbolic-link resources are listed twice: in resources and, by
                            // reference, in sharedResources.
                            if ("application/vnd.adobe.symboliclink+json".equals(resource.type)) {
                                manifestJsonDescriptor.sharedResources.add(resource);
                            }
                        }
                    }
                    else {     // unknown link field
                        jp.skipChildren();
                    }
                }
            }
            else {    // unknown entitlement response field
                DpsLog.w(DpsLogCategory.PARSING, "Unrecognized entitlement response field '%s'.", fieldName);
                jp.skipChildren();
            }
        }
        return manifestJsonDescriptor;
    }
}
