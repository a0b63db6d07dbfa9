/*
 * Feeds hand-written JSON answers to EntitlementParser and checks the fields each parse method
 * fills, along with the IOException messages it throws for answers it refuses. Stream-based parse
 * methods get their input through in(). The entitlement-details and project-info methods take the
 * body as a string together with a signature and a key id, and the tests expect that body to be
 * kept whole as the access ticket. Every refusal goes through assertRefused, which needs the
 * message to match exactly, so rewording a parser message breaks these tests. A fresh parser is
 * built before each test.
 */
package com.adobe.dpspubs.inspire.entitlement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.core.JsonFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The entitlement service's answers as EntitlementParser reads them, and the answers it refuses. */
@RunWith(RobolectricTestRunner.class)
public class EntitlementParserTest {
    /**
     * Rebuilt before every test by createParser, so no parser state carries from one test to the
     * next.
     */
    private EntitlementParser _parser;

    @Before
    public void createParser() {
        _parser = new EntitlementParser();
        // The factory is assigned straight to the parser's package-visible field, so every parse
        // here reads with a plain Jackson JsonFactory that the test sets up itself.
        _parser._jsonFactory = new JsonFactory();
    }

    private static InputStream in(String json) {
        // Encodes with a fixed charset, so the bytes the parser reads do not depend on the
        // platform default.
        return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void ticketsAndAssociationsAreReadAndATicketIsRequired() throws Exception {
        // The unknown keys extra (an object holding an array) and more (an array of objects), and
        // the unknown other inside the device, must be skipped whole. Only deviceTicket and each
        // device's id and authToken are read.
        EntitlementResponse response = _parser.parseEntitlementResponse(in("{\"deviceTicket\":\"t1\",\"extra\":{\"a\":[1,2]},"
                + "\"associatedDevices\":[{\"id\":\"i1\",\"other\":[1],\"authToken\":\"tok\"}],\"more\":[{\"b\":1}]}"));
        assertEquals("t1", response.deviceTicket);
        assertEquals(1, response.associatedDevices.size());
        assertEquals("i1", response.associatedDevices.get(0).id);
        assertEquals("tok", response.associatedDevices.get(0).authToken);

        RegisterDeviceResponse device = _parser.parseRegisterDeviceResponse(in("{\"deviceId\":\"d1\",\"deviceTicket\":\"t1\"}"));
        assertEquals("d1", device.deviceId);
        assertEquals("t1", device.deviceTicket);

        // An empty deviceTicket counts as missing, just as an absent one does. The article-preview
        // answer is refused on its ticket even though its previewInfo is well formed.
        assertRefused("No deviceTicket", () -> _parser.parseEntitlementResponse(in("{\"deviceTicket\":\"\",\"associatedDevices\":[]}")));
        assertRefused("No deviceId", () -> _parser.parseRegisterDeviceResponse(in("{\"deviceTicket\":\"t1\"}")));
        assertRefused("No deviceTicket", () -> _parser.parseArticlePreviewResponse(in("{\"previewInfo\":{\"enabled\":false}}")));
    }

    @Test
    public void entitlementsShareTheBodyTheSignatureAndTheDurationOfTheirAnswer() throws Exception {
        // Two entitlements: the first has two sources and subscriber info, the second has an empty
        // sources array and no subscriber info. The unknown expires object comes before them, and
        // duration comes after the array.
        String body = "{\"deviceTicket\":\"t1\",\"associatedDevices\":[],\"expires\":{\"x\":1},\"entitlements\":["
                + "{\"productId\":\"p.a\",\"sources\":[\"receipt\",\"integrator\"],\"subscriberInfo\":{\"id\":\"s1\",\"type\":\"print\"}},"
                + "{\"productId\":\"p.b\",\"sources\":[]}],\"duration\":3600}";
        // Taken before the parse, so each entitlement's timeStamp, stamped while parsing, must be
        // at or after it.
        long before = System.currentTimeMillis();
        EntitlementDetailsResponse response = _parser.parseEntitlementDetailsResponse(body, "sig", "key1");

        assertEquals(2, response.entitlements.size());
        EntitlementDescriptor first = response.entitlements.get(0);
        assertEquals("p.a", first.productId);
        assertEquals(Arrays.asList("receipt", "integrator"), first.sources);
        assertEquals("s1", first.subscriberId);
        assertEquals("print", first.subscriberType);
        // Each descriptor carries the answer's values rather than its own: the whole body string
        // as accessTicket, the signature and key id passed in, and the top-level duration of 3600
        // read after the entitlements array.
        for (EntitlementDescriptor entitlement : response.entitlements) {
            assertEquals(body, entitlement.accessTicket);
            assertEquals("sig", entitlement.signature);
            assertEquals("key1", entitlement.signingKeyId);
            assertEquals(3600, entitlement.duration);
            assertTrue(entitlement.timeStamp >= before);
        }
        // An empty sources array gives an empty list, not null.
        assertEquals(Collections.emptyList(), response.entitlements.get(1).sources);

        // A null signature and an empty signing key id are both refused. A body without duration
        // is refused even when both the signature and the key are given.
        assertRefused("No signature", () -> _parser.parseEntitlementDetailsResponse(body, null, "key1"));
        assertRefused("No signingKeyId", () -> _parser.parseEntitlementDetailsResponse(body, "sig", ""));
        assertRefused("No duration", () -> _parser.parseEntitlementDetailsResponse(
                "{\"deviceTicket\":\"t1\",\"entitlements\":[]}", "sig", "key1"));
    }

    @Test
    public void projectInfoKeepsOnlyUsableIntegratorsAndReadsMeteringWhenEnabled() throws Exception {
        // Five integrators. Only native and web are expected to be kept, because each has a
        // version entry matching its recommendedVersion. missing recommends 3 but only has 2, none
        // has neither, and future is also expected to be dropped even though its version 4 entry
        // exists.
        String body = "{\"deviceTicket\":\"t1\",\"associatedDevices\":[{\"id\":\"web\",\"authToken\":\"tok\"}],"
                + "\"authentication\":{\"recommendedIntegrator\":\"web\",\"integrators\":{"
                + "\"native\":{\"id\":\"native\",\"bundleId\":\"b\",\"recommendedVersion\":\"2\",\"createAccountUrl\":\"http://c\","
                + "\"forgotPasswordUrl\":\"http://f\",\"versions\":{\"2\":{\"serviceAuthURL\":\"http://s\"}}},"
                + "\"web\":{\"id\":\"web\",\"recommendedVersion\":\"3\",\"versions\":{\"3\":{\"authentication\":{\"baseUrl\":\"http://w{?x}\"}}}},"
                + "\"missing\":{\"id\":\"m\",\"recommendedVersion\":\"3\",\"versions\":{\"2\":{}}},"
                + "\"future\":{\"id\":\"f\",\"recommendedVersion\":\"4\",\"versions\":{\"4\":{}}},"
                + "\"none\":{\"id\":\"n\",\"versions\":{}}}},"
                + "\"previewInfo\":{\"enabled\":true,\"period\":\"week\",\"threshold\":3,\"nextPeriodStart\":99,"
                + "\"remainingPreviews\":2,\"consumedPreviews\":[\"a1\"]},\"projectLevelAuthorization\":{\"duration\":86400}}";
        ProjectInfoResponse info = _parser.parseProjectInfoResponse(body, "sig", "key1");

        assertEquals("web", info.recommendedIntegrator);
        // 2 of the 5 integrators survive, keyed by their key in the integrators object.
        assertEquals(2, info.integrators.size());
        // native's version 2 entry supplies serviceAuthUrl, and the create-account and
        // forgot-password URLs come from the integrator itself; there is no baseUrl. web's version
        // 3 entry supplies only authentication.baseUrl, kept with its {?x} template unexpanded.
        Integrator nativeForm = info.integrators.get("native");
        assertEquals("2", nativeForm.version);
        assertEquals("http://s", nativeForm.serviceAuthUrl);
        assertEquals("http://c", nativeForm.createAccountUrl);
        assertEquals("http://f", nativeForm.forgotPasswordUrl);
        assertNull(nativeForm.baseUrl);
        Integrator webForm = info.integrators.get("web");
        assertEquals("3", webForm.version);
        assertEquals("http://w{?x}", webForm.baseUrl);
        assertNull(webForm.serviceAuthUrl);
        // The device list in the same body is read as in the plain entitlement answer.
        assertEquals("tok", info.associatedDevices.get(0).authToken);

        // previewInfo.enabled is true, so every metering field is read, and consumedPreviews
        // becomes a set.
        assertTrue(info.metering.enabled);
        assertEquals("week", info.metering.period);
        assertEquals(3, info.metering.threshold);
        assertEquals(99, info.metering.nextPeriodStart);
        assertEquals(2, info.metering.remainingPreviews);
        assertEquals(Collections.singleton("a1"), info.metering.consumedPreviews);
        // This duration comes from projectLevelAuthorization, not from the top level of the body.
        assertEquals(86400, info.duration);
        assertEquals(body, info.accessTicket);

        // with metering off its other fields are not read
        ArticlePreviewResponse off = _parser.parseArticlePreviewResponse(in(
                "{\"deviceTicket\":\"t1\",\"previewInfo\":{\"enabled\":false,\"remainingPreviews\":5,\"consumedPreviews\":[\"a1\"]}}"));
        // The 5 and the a1 in the input are ignored: remainingPreviews stays 0 and
        // consumedPreviews stays empty.
        assertFalse(off.enabled);
        assertEquals(0, off.remainingPreviews);
        assertTrue(off.consumedPreviews.isEmpty());

        // Project-info refusals have their own messages, different from those of the
        // entitlement-details parser.
        assertRefused("No signature in project info response", () -> _parser.parseProjectInfoResponse(body, "", "key1"));
        assertRefused("No signingKeyId in project info response", () -> _parser.parseProjectInfoResponse(body, "sig", null));
    }

    @Test
    public void offersJoinTheirMetadataAndOnlyProductsCount() throws Exception {
        // metadata comes before offers. p.a and p.new are products, s.x is a subscription, and
        // p.free appears only in metadata.
        OffersResponse response = _parser.parseOffersResponse(in("{\"deviceTicket\":\"t1\",\"associatedDevices\":[],"
                + "\"metadata\":{\"p.a\":{\"isAvailable\":true,\"isFree\":false},\"p.free\":{\"isAvailable\":true,\"isFree\":true}},"
                + "\"offers\":[{\"type\":\"product\",\"id\":\"p.a\",\"label\":\"A\",\"description\":\"All of A\"},"
                + "{\"type\":\"subscription\",\"id\":\"s.x\",\"label\":\"X\"},"
                + "{\"type\":\"product\",\"id\":\"p.new\",\"label\":\"New\"}]}"));

        // Three offers result, in this order: p.a (from both metadata and offers), p.free (from
        // metadata alone) and p.new (from offers alone). The subscription s.x is not among them.
        assertEquals(3, response.offers.size());
        Offer a = response.offers.get(0);
        assertEquals("p.a", a.id);
        assertEquals("A", a.label);
        assertEquals("All of A", a.description);
        assertEquals("product", a.type);
        assertTrue(a.isAvailable);
        assertFalse(a.isFree);
        Offer free = response.offers.get(1);
        assertEquals("p.free", free.id);
        assertTrue(free.isFree);
        assertNull("an offer in the metadata only has no label", free.label);
        Offer added = response.offers.get(2);
        assertEquals("p.new", added.id);
        assertEquals("New", added.label);
        // With no metadata entry, isAvailable keeps its default of false.
        assertFalse("an offer without metadata is not known to be available", added.isAvailable);
    }

    @Test
    public void anOfferWithoutATypeIsSkipped() throws Exception {
        // The first offer has no type. It is dropped on its own, without refusing the whole
        // answer.
        OffersResponse response = _parser.parseOffersResponse(in("{\"deviceTicket\":\"t1\",\"associatedDevices\":[],"
                + "\"offers\":[{\"id\":\"x\",\"label\":\"X\"},{\"type\":\"product\",\"id\":\"p.a\",\"label\":\"A\"}]}"));
        assertEquals(1, response.offers.size());
        assertEquals("A", response.offers.get(0).label);
    }

    @Test
    public void visibilityNeedsAHashAndADurationThatIsNotNegative() throws Exception {
        // c3 has no isVisible key and is expected to map to false rather than be absent from the
        // map.
        ContentVisibilityResponse visibility = _parser.parseContentVisibility(in("{\"deviceTicket\":\"t1\",\"hash\":\"h\","
                + "\"duration\":60,\"content\":{\"c1\":{\"isVisible\":true},\"c2\":{\"isVisible\":false},\"c3\":{}}}"));
        assertEquals("h", visibility.hash);
        assertEquals(60, visibility.duration);
        assertEquals(Boolean.TRUE, visibility.contentVisibilityMap.get("c1"));
        assertEquals(Boolean.FALSE, visibility.contentVisibilityMap.get("c2"));
        assertEquals(Boolean.FALSE, visibility.contentVisibilityMap.get("c3"));

        // A duration of 0 would be accepted; this body is refused only for its missing hash. -1 is
        // refused even with a hash present, and a missing deviceTicket is refused even when hash
        // and duration are fine.
        assertRefused("No hash", () -> _parser.parseContentVisibility(in("{\"deviceTicket\":\"t1\",\"duration\":0,\"content\":{}}")));
        assertRefused("Invalid duration", () -> _parser.parseContentVisibility(in("{\"deviceTicket\":\"t1\",\"hash\":\"h\",\"duration\":-1}")));
        assertRefused("No deviceTicket", () -> _parser.parseContentVisibility(in("{\"hash\":\"h\",\"duration\":0}")));

        // Error answers are read without any deviceTicket.
        ErrorResponse error = _parser.parseErrorResponse(in("{\"httpStatus\":400,\"errorCode\":\"InvalidPurchase\",\"errorMessage\":\"no\"}"));
        assertEquals(400, error.httpStatus);
        assertEquals("InvalidPurchase", error.errorCode);
        assertEquals("no", error.errorMessage);
    }

    /**
     * Like Runnable but allowed to throw IOException, so parse calls fit into lambdas.
     */
    private interface Parse {
        void run() throws IOException;
    }

    /**
     * Passes only if run throws an IOException with exactly this message. If the parse returns
     * normally, fail throws an AssertionError, which is not an IOException and so escapes the
     * catch. Any other exception type escapes the same way.
     */
    private static void assertRefused(String message, Parse parse) {
        try {
            parse.run();
            fail("refused: " + message);
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
