/*
 * Builds the app's requests on one shared OkHttpClient and builds delivery-service hrefs. Request
 * helpers return new Request objects instead of changing their input. Every URL part goes through
 * encode(), which turns URLEncoder's form encoding into path-style percent encoding.
 */
package com.adobe.dpspubs.inspire.utils;

import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.model.enums.EntityType;
import com.google.common.base.Strings;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import dagger.Lazy;

/**
 * Builds the app's HTTP requests and delivery-service hrefs on the shared OkHttpClient.
 */
@Singleton
public class HttpUtils {
    /**
     * Matches "{name}" with no nested braces; "{}" is not matched.
     */
    private static final Pattern TEMPLATE_VARIABLE = Pattern.compile("\\{([^{}]+)\\}");

    private final OkHttpClient _httpClient;
    // Lazy: SettingsService itself is built with this class.
    private final Lazy<SettingsService> _settingsService;
    /**
     * volatile, so a change made on one thread shows in requests built on other threads.
     */
    private volatile boolean _isPreview = false;

    @Inject
    public HttpUtils(OkHttpClient httpClient, Lazy<SettingsService> settingsService) {
        _httpClient = httpClient;
        _settingsService = settingsService;
    }

    public OkHttpClient getHttpClient() {
        return _httpClient;
    }

    /**
     * A new request builder; while unpublished content is shown, responses are not to be served
     * from caches.
     */
    public Request.Builder createRequestBuilder() {
        Request.Builder builder = new Request.Builder();
        if (_isPreview) {
            builder.header("Cache-Control", "no-cache");
        }
        return builder;
    }

    public void setIsPreview(boolean isPreview) {
        _isPreview = isPreview;
    }

    /**
     * The same request, asking for the given media type.
     */
    public Request addMimeType(Request request, String mimeType) {
        return request.newBuilder().header("Accept", mimeType).build();
    }

    public Request addIfModifiedSince(Request request, String lastModified) {
        return request.newBuilder().header("If-Modified-Since", lastModified).build();
    }

    /**
     * True when the response's Content-Type is the expected media type, its parameters
     * (such as "; version=2") included; case and spaces are not significant.
     */
    public boolean isContentTypeValid(Response response, String mimeType) {
        String contentType = response.header("Content-Type");
        if (contentType == null || mimeType == null) {
            return false;
        }
        // Example: "application/json; charset=UTF-8" equals "application/json;charset=utf-8".
        // Plain "application/json" does not match either of them.
        return normalizeMimeType(contentType).equals(normalizeMimeType(mimeType));
    }

    private static String normalizeMimeType(String mimeType) {
        return mimeType.replace(" ", "").toLowerCase();
    }

    public static boolean isHttpSuccessful(int responseCode) {
        // Only 2xx counts; 304 Not Modified is not a success here.
        return responseCode >= 200 && responseCode < 300;
    }

    /**
     * "name=value&name=value", each part URL-encoded, in list order; repeated names are kept.
     */
    public String encodeUrlParameters(List<NameValuePair> parameters) {
        StringBuilder result = new StringBuilder();
        for (NameValuePair parameter : parameters) {
            if (result.length() > 0) {
                result.append('&');
            }
            // A null value becomes an empty string. Example: [("q","a b"), ("q","c")] gives
            // "q=a%20b&q=c".
            result.append(encode(parameter.name)).append('=').append(encode(Strings.nullToEmpty(parameter.value)));
        }
        return result.toString();
    }

    /**
     * Replaces each {name} of the template with the URL-encoded value of that name. A name
     * that has no value is left as it is.
     */
    public String expandTemplates(String template, Map<String, String> variables) {
        Matcher matcher = TEMPLATE_VARIABLE.matcher(template);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = variables.get(matcher.group(1));
            // quoteReplacement keeps any '$' or '\' in the text literal. Example: "/a/{id}?x={q}"
            // with only id = "x y" gives "/a/x%20y?x={q}".
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : encode(value)));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Asks the delivery service to embed the entity's children in its answer.
     */
    public String includeEmbedAllParam(String href) {
        // Example: "a?b=1" gives "a?b=1&embed=all", and "a" gives "a?embed=all". An existing embed
        // parameter is not checked for.
        return href + (href.contains("?") ? "&" : "?") + "embed=all";
    }

    /**
     * The delivery href of an entity of this publication, by type and name:
     * /publication/{publicationId}/{entityType}/{entityName}?deviceSegment={segment}
     */
    public String createGetEntityHref(EntityType type, String entityName, String segment) {
        // The type name is lowercased: CARD_TEMPLATE becomes "cardtemplate". Example: ARTICLE, "my
        // story", "phone" gives "/publication/<projectId>/article/my%20story?deviceSegment=phone".
        return "/publication/" + encode(_settingsService.get().getProjectId()) + "/" + type.toEdsIdString().toLowerCase()
                + "/" + encode(entityName) + "?deviceSegment=" + encode(segment);
    }

    private static String encode(String value) {
        try {
            // URLEncoder first turns a literal '+' into "%2B", so the only '+' left stand for
            // spaces: "a b+c" gives "a%20b%2Bc".
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the JVM, so this only wraps an impossible checked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
