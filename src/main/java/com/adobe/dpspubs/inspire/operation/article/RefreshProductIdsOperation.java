/*
 * Fetches the product ids file for one article from the delivery service and writes the ids back
 * onto the article. On a failed or wrongly typed response it logs an ArticleUpdateError client
 * event carrying the HTTP status and throws, so the article is left unchanged. On success the JSON
 * productIds array is parsed into a list and applied through a descriptor that carries only that
 * field.
 */
package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.logging.LoggingService;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.vo.ArticleDescriptor;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.operation.VersionedEntityMimeTypes;
import com.adobe.dpspubs.inspire.utils.HttpUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Re-fetches ProductIds file for the given article, and updates the Article
 * object with the latest ProductIds information.
 */
public class RefreshProductIdsOperation extends Operation<OperationProgress> {

    private final Article _article;
    /**
     * These three fields are filled by members injection and must be set before doWork runs.
     */
    @Inject HttpUtils _httpUtils;
    @Inject SettingsService _settingsService;
    @Inject LoggingService _loggingService;

    public RefreshProductIdsOperation(Article article) {
        super(true);
        _article = article;
    }

    @Override
    protected void doWork() throws Throwable {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh ProductIds: " + (_article.getName() != null ? _article.getName() : _article.getId()));
        Request request = _httpUtils.createRequestBuilder()
                .url(_settingsService.createDeliveryUrl(_article.getProductIdsHref()))
                .addHeader("Accept", VersionedEntityMimeTypes.PRODUCT_IDS)
                .build();
        Response response = _httpUtils.getHttpClient().newCall(request).execute();
        // Both a non-2xx status and a content type other than the product ids MIME type are
        // treated the same way.
        if (!response.isSuccessful() || !_httpUtils.isContentTypeValid(response, VersionedEntityMimeTypes.PRODUCT_IDS)) {
            String responseCode = Integer.toString(response.code());
            DpsLog.e(DpsLogCategory.DELIVERY, "Invalid product ids response" + response.code());
            LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
            payload.httpStatusCode = responseCode;
            payload.message = "Invalid product ids response";
            _loggingService.createLogBuilder().setEntityId(_article.getId()).setClientEvent(LoggingService.ClientEvent.ArticleUpdateError)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse).setPayload(payload).send();
            // The response body text becomes the exception message, and throwing skips the update
            // below.
            throw new IOException(response.body().string());
        }
        // Only productIds is set on this fresh descriptor, so updateWith receives no other article
        // data.
        ArticleDescriptor articleDescriptor = new ArticleDescriptor();
        articleDescriptor.productIds = parseProductIds(response.body().byteStream());
        _article.updateWith(_key, this, articleDescriptor, false);
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh ProductIds Done: " + (_article.getName() != null ? _article.getName() : _article.getId()));
    }

    /**
     * Reads the top-level productIds array in order. A missing key yields an empty list, because
     * path returns a missing node that iterates over nothing. A non-text element adds null.
     * Example: {"productIds":["a","b"]} gives [a, b].
     */
    private List<String> parseProductIds(InputStream in) throws IOException {
        List<String> productIds = new ArrayList<String>();
        ObjectMapper mapper = new ObjectMapper();
        JsonNode rootNode = mapper.readTree(in);
        JsonNode idsNode = rootNode.path("productIds");
        for (JsonNode node : idsNode) {
            productIds.add(node.textValue());
        }
        return productIds;
    }
}
