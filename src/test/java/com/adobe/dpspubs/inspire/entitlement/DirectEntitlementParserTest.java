/*
 * Checks DirectEntitlementParser in both directions. createCredentialsPayload builds the
 * credentials XML as a string, and parseSignInResponse reads a result element from a stream into
 * the public fields of a DirectEntitlementResponse. in() turns an XML string into a UTF-8 byte
 * stream for the parser.
 */
package com.adobe.dpspubs.inspire.entitlement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The integrator's sign-in body as DirectEntitlementParser writes it and reads the answer. */
@RunWith(RobolectricTestRunner.class)
public class DirectEntitlementParserTest {
    private final DirectEntitlementParser _parser = new DirectEntitlementParser();

    private static InputStream in(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void credentialsAreEscapedAndMissingOnesAreEmpty() {
        // In element text, <, & and > become entities, while double and single quotes in the
        // password are kept as they are.
        assertEquals("<credentials><emailAddress>a&lt;b&amp;c@x</emailAddress><password>p&gt;\"'</password></credentials>",
                _parser.createCredentialsPayload("a<b&c@x", "p>\"'"));
        // Null credentials give empty elements, not the text "null".
        assertEquals("<credentials><emailAddress></emailAddress><password></password></credentials>",
                _parser.createCredentialsPayload(null, null));
    }

    @Test
    public void answersGiveTheirCodeAndTokenAndBrokenOnesAreErrors() throws Exception {
        // Elements before authToken, including nested ones, are skipped, and the token comes from
        // authToken.
        DirectEntitlementResponse granted = _parser.parseSignInResponse(in(
                "<?xml version=\"1.0\"?><result httpResponseCode=\"200\" errorCode=\"\"><other><x>1</x></other><authToken>TOKEN</authToken></result>"));
        assertEquals(200, granted.httpResponseCode);
        assertEquals("TOKEN", granted.token);
        // An empty errorCode attribute is read as the empty string, not null.
        assertEquals("", granted.errorCode);

        // A self-closing result has no authToken, so the token stays null while the code and error
        // are still read.
        DirectEntitlementResponse refused = _parser.parseSignInResponse(in("<result httpResponseCode=\"401\" errorCode=\"InvalidCredentials\"/>"));
        assertEquals(401, refused.httpResponseCode);
        assertEquals("InvalidCredentials", refused.errorCode);
        assertNull(refused.token);

        // A null stream does not throw; it yields a response with code -1 and no token.
        DirectEntitlementResponse none = _parser.parseSignInResponse(null);
        assertEquals(-1, none.httpResponseCode);
        assertNull(none.token);

        try {
            // The authToken element is never closed, so the malformed XML surfaces as an
            // IOException.
            _parser.parseSignInResponse(in("<result httpResponseCode=\"200\"><authToken>TOKEN</result>"));
            fail("a broken body is an IOException");
        } catch (IOException expected) {
        }
        try {
            // Without httpResponseCode the result cannot be read, and the failure is a
            // NumberFormatException rather than an IOException.
            _parser.parseSignInResponse(in("<result errorCode=\"x\"/>"));
            fail("an answer without its code cannot be read");
        } catch (NumberFormatException expected) {
        }
    }
}
