/*
 * Signs a user in against a direct entitlement server and returns the parsed reply. getToken has
 * the injected parser build an escaped XML credentials body, adds app id, marketing version and
 * device id as query parameters, and posts to the SignInWithCredentials path through the shared
 * OkHttp client. A successful body goes back to the parser. Blank credentials and non-2xx replies
 * come back as a DirectEntitlementResponse rather than null, while network and parse errors
 * surface as IOException.
 */
package com.adobe.dpspubs.inspire.entitlement;

import com.adobe.dpspubs.inspire.analytics.AnalyticsTracker;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.HttpUtils;
import com.adobe.dpspubs.inspire.utils.NameValuePair;
import com.google.common.base.Strings;
import com.newrelic.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DirectEntitlementService 
{
	/**
	 * Used both as the request body type and as the Accept header value.
	 */
	protected static final MediaType CONTENT_TYPE_XML = MediaType.parse("application/xml");
	
    /**
     * {@link HttpUtils} instance for creating HTTP requests.
     */
    @Inject
    HttpUtils _httpUtils;

    @Inject
    SettingsService _settingsService;

    /**
     * {@link DeviceUtils} instance for performing device specific operations
     */
    @Inject
    DeviceUtils _deviceUtils;
    
    @Inject
    DirectEntitlementParser _xmlParser;
    
    @Inject
    AnalyticsTracker _analyticsTracker;
    
	@Inject
	public DirectEntitlementService() 
	{
	}
	
	public DirectEntitlementResponse getToken(final String endpoint, final String username, final String password, final String bundleId) throws IOException
	{
		DirectEntitlementResponse result = null;
		
		// Validate the username and password are not null or empty
		if (!Strings.isNullOrEmpty(username) && !Strings.isNullOrEmpty(password))
		{
			// Blank credentials skip the network call entirely and yield a default response with
			// code -1.
			final String postBody = _xmlParser.createCredentialsPayload(username, password);
			
			List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
			queryParams.add(new NameValuePair("appId", bundleId));
			queryParams.add(new NameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
			queryParams.add(new NameValuePair("uuid", _analyticsTracker.getDeviceId()));
			
			// The path and the encoded query are appended straight onto endpoint, so endpoint is
			// expected without a trailing slash or query of its own.
			Request.Builder requestBuilder = _httpUtils.createRequestBuilder()
			        .url(endpoint + "/SignInWithCredentials?" + _httpUtils.encodeUrlParameters(queryParams))
			        .post(RequestBody.create(CONTENT_TYPE_XML, postBody))
			        .addHeader("Accept", CONTENT_TYPE_XML.toString());
			
			Request request;
			// Builds the request through OkHttp2Instrumentation when the builder is a
			// Request.Builder and directly otherwise; the client call below follows the same
			// pattern.
			if(!(requestBuilder instanceof Request.Builder))
			{
				request = requestBuilder.build();
			}
			else
			{
				request = OkHttp2Instrumentation.build((Request.Builder) requestBuilder);
			}
			
			OkHttpClient httpClient = _httpUtils.getHttpClient();
			Call call = !(httpClient instanceof OkHttpClient) ? httpClient.newCall(request) : OkHttp2Instrumentation.newCall((OkHttpClient)httpClient, request);
			// Runs synchronously on the calling thread; a network failure throws IOException out
			// of getToken.
			Response response = call.execute();
			ResponseBody body = response.body();
        	DirectEntitlementResponse der = new DirectEntitlementResponse();

        	try
        	{
        		if (response.isSuccessful())
            	{
            		// Only a 2xx reply is parsed; its token and error code come from the XML.
            		der = _xmlParser.parseSignInResponse(body.byteStream());
            	}
            	else
            	{
            		// A failed reply keeps only its HTTP status, with no token or error code.
            		der.httpResponseCode = response.code();
            		DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unsuccessful response code [%d] received from direct entitlement server.", response.code());
            	}
        	}
        	finally
			{
				// The body is closed in every case, and a failure to close is ignored so it cannot
				// mask the result or an earlier exception.
				if (body != null)
				{
					try
					{
						body.close();
					}
					catch (IOException e)
					{
					}
				}
			}

			// Keeps the result non-null even if the parser returned null.
			if (der == null) der = new DirectEntitlementResponse();
			result = der;
		}
		else
		{
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");
			result = new DirectEntitlementResponse();
		}
		
		return result;
	}
}
