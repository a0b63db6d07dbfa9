/*
 * Checks how ConfigurationParser.parseViewerRoles turns a configuration answer into a map of
 * endpoint names to URLs. Entries are taken only from the endpoints elements, and those are merged
 * however many there are. Same-named elements under other parents are ignored. A body that is not
 * such a document ends in an IOException.
 */
package com.adobe.dpspubs.inspire.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;


import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The configuration service's endpoints answer: what is read, what is skipped, what fails. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationParserTest {

    /**
     * Single quotes become double quotes so attribute values can be written inside Java string
     * literals. The result is encoded as UTF-8 bytes, which is what the parser reads.
     */
    private static InputStream xml(String text) {
        return new ByteArrayInputStream(text.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void endpointsAreReadAndOtherAnswersFail() throws Exception {
        ConfigurationParser parser = new ConfigurationParser();
        // Two endpoints blocks are merged, while the edge entries under apis and other are
        // skipped; a match on those would replace the expected edge value.
        Map<String, String> endpoints = parser.parseViewerRoles(xml("<?xml version='1.0'?><result>"
                + "<apis><api name='x'><edge>http://wrong/</edge></api></apis>"
                + "<endpoints><edge>http://127.0.0.1:8380/edge</edge><entitlement>http://127.0.0.1:8380/es</entitlement></endpoints>"
                + "<other><edge>http://wrong/</edge></other>"
                + "<endpoints><logging>http://127.0.0.1:8380/log</logging></endpoints></result>"));
        // The three entries are edge and entitlement from the first block and logging from the
        // second.
        assertEquals(3, endpoints.size());
        assertEquals("http://127.0.0.1:8380/edge", endpoints.get("edge"));
        assertEquals("http://127.0.0.1:8380/log", endpoints.get("logging"));

        // The three bodies are the wrong root element, a document cut off mid-element, and JSON;
        // each must throw rather than return a partial map.
        for (String body : new String[] {"<error>Not found</error>", "<result><endpoints><edge>http://x", "{\"edge\":\"http://x\"}"}) {
            try {
                parser.parseViewerRoles(xml(body));
                // Reached only when parsing returned normally, and the message names the body that
                // was accepted.
                fail("read " + body);
            } catch (IOException expected) {
                // the configuration service falls back to the stored endpoints
            }
        }
    }
}
