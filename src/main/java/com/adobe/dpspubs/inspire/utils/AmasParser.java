/*
 * Turns a JSON permission response into MasterAccount objects using a Jackson streaming parser.
 * The public method creates the parser and passes it through a chain of private readers. Each
 * reader starts on the token that opens its value and returns once it has consumed the matching
 * close token, so the caller's loop picks up at the right place. Objects are built by the injected
 * EntityFactory.
 */
package com.adobe.dpspubs.inspire.utils;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.model.preflight.MasterAccount;
import com.adobe.dpspubs.inspire.model.preflight.PreflightPublication;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AmasParser {
    @Inject public AmasParser() {}

    /**
     * Plain IOExceptions pass through unchanged, but a JsonParseException is logged and rethrown
     * as an IOException with its message, so callers handle a single exception type.
     */
    public ArrayList<MasterAccount> parsePermissionResponse(InputStream response) throws IOException {
        JsonParser jp = null;
        try {
            jp = _jsonFactory.createParser(response);
            // Moves onto the root opening brace, so the helper's first advance lands on the first
            // field name.
            jp.nextToken();
            ArrayList<MasterAccount> accounts = _parsePermissionResponse(jp);
            jp.close();
            return accounts;
        } catch (JsonParseException e) {
            DpsLog.d(DpsLogCategory.PARSING, e);
            throw new IOException("Json parsing error : " + e.getMessage());
        } finally {
            // Closing here covers the failure paths; a failure to close is ignored so it cannot
            // hide the result or the original exception.
            if (jp != null) {
                try {
                    jp.close();
                } catch (IOException e) {
                    // PASS!
                }
            }
        }
    }

    private ArrayList<MasterAccount> _parsePermissionResponse(JsonParser jp) throws IOException {
        ArrayList<MasterAccount> list = new ArrayList<MasterAccount>();
        jp.nextToken();
        // Only the first field of the root object is checked; if it is not "masters" the result is
        // an empty list.
        if ("masters".equals(jp.getText())) {
            // Steps onto the array's opening bracket; each advance of the loop below then lands on
            // a master's opening brace, until the closing bracket.
            jp.nextToken();
            while (jp.nextToken() != JsonToken.END_ARRAY) {
                String id = null;
                String title = null;
                ArrayList<PreflightPublication> publications = null;
                ArrayList<String> permissions = null;
                // Nested values that are not handled are skipped whole with skipChildren, so their
                // inner closing brace cannot end this loop early.
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    JsonToken token = jp.getCurrentToken();
                    if (token == JsonToken.FIELD_NAME) {
                        String fieldName = jp.getCurrentName();
                        jp.nextToken();
                        if ("id".equals(fieldName)) {
                           id = jp.getText();
                        } else if ("title".equals(fieldName)) {
                           title = jp.getText();
                        } else if ("permissions".equals(fieldName)) {
                            permissions = _parsePermissions(jp);
                        } else if ("publications".equals(fieldName)) {
                            publications = _parsePublications(jp);
                        } else {
                            jp.skipChildren();
                        }
                    } else if (token == JsonToken.START_ARRAY) {
                        jp.skipChildren();
                    } else if (token == JsonToken.START_OBJECT) {
                        jp.skipChildren();
                    }
                }
                // Masters missing id or title are dropped, and permissions and publications stay
                // null when absent. For example
                // {"masters":[{"id":"m1","title":"T","permissions":["read"]}]} gives one account
                // m1, T, [read], null.
                if (id != null && title != null) {
                    list.add(_entityFactory.createMasterAccount(id, title, permissions, publications));
                }
            }
        }
        return list;
    }

    /**
     * Expects the parser on the publications array's opening bracket and returns after its closing
     * bracket; elements are read like masters, with name and _links added.
     */
    private ArrayList<PreflightPublication> _parsePublications(JsonParser jp) throws IOException {
        ArrayList<PreflightPublication> list = new ArrayList<PreflightPublication>();

        while (jp.nextToken() != JsonToken.END_ARRAY) {
            String id = null;
            String title = null;
            String name = null;
            ArrayList<String> permissions = null;
            Map<String, String> links = null;

            while (jp.nextToken() != JsonToken.END_OBJECT) {
                JsonToken token = jp.getCurrentToken();

                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = jp.getCurrentName();
                    jp.nextToken();

                    if ("id".equals(fieldName)) {
                        id = jp.getText();
                    } else if ("title".equals(fieldName)) {
                        title = jp.getText();
                    } else if ("name".equals(fieldName)) {
                        name = jp.getText();
                    } else if ("permissions".equals(fieldName)) {
                        permissions = _parsePermissions(jp);
                    } else if ("_links".equals(fieldName)) {
                        links = _parseLinks(jp);
                    } else {
                        jp.skipChildren();
                    }
                } else if (token == JsonToken.START_ARRAY) {
                    jp.skipChildren();
                } else if (token == JsonToken.START_OBJECT) {
                    jp.skipChildren();
                }
            }

            if (id != null && title != null) {
                // Only the producer link is passed on: "_links":{"producer":{"href":"u"}} gives u,
                // and no _links or no producer entry gives null.
                String producerLink = links != null ? links.get("producer") : null;
                list.add(_entityFactory.createPreflightPublication(id, title, name, producerLink, permissions));
            }
        }

        return list;
    }

    /**
     * Expects the parser on the _links opening brace; each key must hold an object, whose href is
     * kept and other fields skipped, and keys without href are left out.
     */
    private Map<String, String> _parseLinks(JsonParser jp) throws IOException {
        Map<String, String> links = new HashMap<String, String>();

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String key = jp.getCurrentName();
            String href = null;

            jp.nextToken();

            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                jp.nextToken();

                if ("href".equals(fieldName)) {
                    href = jp.getText();
                } else {
                    jp.skipChildren();
                }
            }

            if (href != null) {
                links.put(key, href);
            }
        }

        return links;
    }

    /**
     * Expects the parser on an opening bracket; only string tokens are kept, so numbers, booleans
     * and nulls are dropped.
     */
    private ArrayList<String> _parsePermissions(JsonParser jp) throws IOException {
        ArrayList<String> list = new ArrayList<String>();

        while (jp.nextToken() != JsonToken.END_ARRAY) {
            JsonToken token = jp.getCurrentToken();

            if (token == JsonToken.VALUE_STRING) {
                list.add(jp.getValueAsString());
            }
        }

        return list;
    }

    /**
     * Both fields are set by injection after the no-argument constructor runs, so they must be
     * assigned before any parse call.
     */
    @Inject JsonFactory _jsonFactory;
    @Inject EntityFactory _entityFactory;
}
