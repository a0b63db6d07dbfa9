/*
 * Fetches the current product-id list for one article from the delivery service and writes it onto
 * that article. doWork builds a GET request for the article's product-ids href and executes it
 * synchronously. It checks both the HTTP status and the content type, parses the JSON body and
 * passes the ids to the article inside an ArticleDescriptor. A bad response is reported as an
 * ArticleUpdateError client event and then raised as an IOException. The three injected fields
 * must be filled by the inject adapter before doWork runs.
 */
package com.adobe.dpspubs.inspire.operation.download;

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
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Operation for refreshing an Article's ProductIds.
 */
public class RefreshProductIdsOperation extends Operation<OperationProgress>
{
	@Inject SettingsService _settingsService;
	@Inject HttpUtils _httpUtils;
	@Inject LoggingService _loggingService;

	/**
	 * The article whose product ids are refreshed; fixed at construction and both read and updated
	 * by doWork.
	 */
	private final Article _article;

	public RefreshProductIdsOperation(Article article)
	{
		super(true);
		_article = article;
	}

	@Override
	protected void doWork() throws Throwable
	{
		// Uses the article name when it has one and falls back to its id, so the log line is never
		// missing a label.
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh ProductIds: " + (_article.getName() != null ? _article.getName() : _article.getId()));

		// The Accept header asks for the versioned product-ids mime type, and the check below
		// rejects any response whose content type does not match that same type.
		Request.Builder builder = _httpUtils.createRequestBuilder()
		                                    .url(_settingsService.createDeliveryUrl(_article.getProductIdsHref()))
		                                    .addHeader("Accept", VersionedEntityMimeTypes.PRODUCT_IDS);

		Response response = _httpUtils.getHttpClient().newCall(builder.build()).execute();
		ResponseBody data = response.body();

		try
		{
			// Either a non-2xx status or a wrong content type counts as a failure, so a 200
			// carrying some other format is rejected too.
			if (!response.isSuccessful() || !_httpUtils.isContentTypeValid(response, VersionedEntityMimeTypes.PRODUCT_IDS))
			{
				String responseCode = Integer.toString(response.code());
				DpsLog.e(DpsLogCategory.DELIVERY, "Invalid product ids response" + response.code());
				LoggingService.ClientEventPayload clientEventPayload = new LoggingService.ClientEventPayload();
				clientEventPayload.httpStatusCode = responseCode;
				clientEventPayload.message = "Invalid product ids response";
				_loggingService.createLogBuilder()
					.setEntityId(_article.getId())
					.setClientEvent(LoggingService.ClientEvent.ArticleUpdateError)
					.setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse)
					.setPayload(clientEventPayload)
					.send();
				// The response body text becomes the exception message, and the finally block
				// still closes the body after it has been read here.
				throw new IOException(data.string());
			}

			ArticleDescriptor articleDescriptor = new ArticleDescriptor();
			// Only productIds is filled in, so the descriptor carries nothing but the new id list
			// into updateWith.
			articleDescriptor.productIds = parseProductIds(data.byteStream());

			_article.updateWith(_key, this, articleDescriptor, false);
		}
		finally
		{
			// Errors while closing are swallowed so that they cannot hide an exception already
			// thrown from the try block.
			if (data != null)
				try { data.close(); } catch (IOException e) {}
		}

		DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh ProductIds Done: %s", (_article.getName() != null ? _article.getName() : _article.getId()));
	}

	/**
	 * Reads the whole stream as a JSON tree and collects the elements of its productIds array. For
	 * {"productIds":["a","b"]} it returns [a, b]. If the key is missing, path gives a missing node
	 * with no elements, so the result is an empty list and not an error. Non-string elements add
	 * null, because textValue returns null for them.
	 */
	private List<String> parseProductIds(InputStream in) throws IOException
	{
		List<String> productIds = new ArrayList<String>();

		ObjectMapper mapper = new ObjectMapper();
		JsonNode rootNode = mapper.readTree(in);

		for (JsonNode productIdNode : rootNode.path("productIds"))
			productIds.add(productIdNode.textValue());

		return productIds;
	}
}
