/*
 * Checks the HttpUtils instance from the application graph: query encoding, template expansion,
 * entity hrefs, and how the Accept header pairs with the Content-Type check for versioned JSON
 * media types. Each test uses the instance fetched before it, so the expected hrefs depend on the
 * project the running application is configured with.
 */
package com.adobe.dpspubs.inspire.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.model.enums.EntityType;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
    private HttpUtils _httpUtils;

    @Before
    public void setUp() {
        // The instance comes from the graph rather than being constructed, so it carries the
        // application's configuration, which supplies the "p1" project in the expected hrefs.
        _httpUtils = MainApplication.getApplication().getApplicationGraph().get(HttpUtils.class);
    }

    @Test
    public void encodesParametersInOrderKeepingRepeatedNames() {
        String query = _httpUtils.encodeUrlParameters(Arrays.asList(
                new NameValuePair("productId", "a b"), new NameValuePair("productId", "c&d"), new NameValuePair("role", null)));
        // A space becomes %20, not "+", and an ampersand inside a value becomes %26, so it cannot
        // split a pair. Repeated names keep their order, and a null value gives an empty value
        // after "=", not the word null.
        assertEquals("productId=a%20b&productId=c%26d&role=", query);
    }

    @Test
    public void expandsKnownTemplateVariablesEncodedAndLeavesUnknownOnes() {
        Map<String, String> vars = new HashMap<String, String>();
        vars.put("query", "red car");
        vars.put("embed", "all");
        // Only keys in the map are replaced, and their values are percent-encoded; {missing} is
        // kept literally, braces included.
        assertEquals("/search?q=red%20car&embed=all&x={missing}",
                _httpUtils.expandTemplates("/search?q={query}&embed={embed}&x={missing}", vars));
    }

    @Test
    public void buildsEntityHrefsFromTheConfiguredProject() {
        assertEquals("/publication/p1/dynamicbanner/b%201?deviceSegment=phone_android",
                _httpUtils.createGetEntityHref(EntityType.DYNAMIC_BANNER, "b 1", "phone_android"));
        // The id "b 1" is encoded inside the path, and embed=all is joined with "&" because the
        // href already has a query.
        assertEquals("/publication/p1/view/top?deviceSegment=x&embed=all",
                _httpUtils.includeEmbedAllParam("/publication/p1/view/top?deviceSegment=x"));
    }

    @Test
    public void acceptsOnlyTheRequestedVersionedContentType() {
        String mime = "application/vnd.adobe.view+json; version=2";
        Request request = _httpUtils.addMimeType(_httpUtils.createRequestBuilder().url("http://127.0.0.1/").build(), mime);
        assertEquals(mime, request.header("Accept"));

        // The type is matched regardless of case and of the space before version. Version 1 fails,
        // and a response with no Content-Type header fails rather than throwing.
        assertTrue(_httpUtils.isContentTypeValid(response(request, "Application/vnd.adobe.view+json;version=2"), mime));
        assertFalse(_httpUtils.isContentTypeValid(response(request, "application/vnd.adobe.view+json; version=1"), mime));
        assertFalse(_httpUtils.isContentTypeValid(response(request, null), mime));
        // A 204 with no content counts as success, while a 304 not-modified answer does not.
        assertTrue(HttpUtils.isHttpSuccessful(204));
        assertFalse(HttpUtils.isHttpSuccessful(304));
    }

    private static Response response(Request request, String contentType) {
        // The code is fixed at 200, so only the header differs between the three checks above.
        Response.Builder builder = new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200);
        if (contentType != null) {
            builder.header("Content-Type", contentType);
        }
        return builder.build();
    }
}
