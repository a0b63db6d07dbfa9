/*
 * Sends client error events to a remote logging endpoint as an HTTP GET. Callers either call a
 * logClientEvent overload directly or build one through createLogBuilder. The detailed overload
 * packs its fields into a space-separated key=value string and forwards it to the short overload.
 * That overload adds the error type as the description and queues sendClientEvent on the
 * background executor. sendClientEvent adds device and account parameters, skips empty values and
 * the whole call when no endpoint is configured, and only logs failures.
 */
package com.adobe.dpspubs.inspire.logging;

import android.os.Build;

import com.adobe.dpspubs.inspire.analytics.AnalyticsTracker;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.HttpUtils;
import com.adobe.dpspubs.inspire.utils.NameValuePair;
import com.adobe.dpspubs.inspire.utils.UriUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LoggingService
{
    /**
     * toString returns the wire string, which is what sendClientEvent sends as the code parameter.
     */
    public static enum ClientEvent
    {
        ArticleDownloadError("ArticleDownloadError"),
        ArticleManifestError("ArticleManifestError"),
        ArticleParseError("ArticleParseError"),
        ArticleUpdateError("ArticleUpdateError"),
        DynamicBannerDownloadError("DynamicBannerDownloadError"),
        DynamicBannerManifestError("DynamicBannerManifestError"),
        DynamicBannerParseError("DynamicBannerParseError"),
        DownloadError("DownloadError"),
        EntitlementError("EntitlementError"),
        EntitlementUpdateError("EntitlementUpdateError"),
        UpdateError("UpdateError");

        private String _event;

        private ClientEvent(String event)
        {
            _event = event;
        }

        @Override
        public String toString()
        {
            return _event;
        }
    }

    /**
     * The toString value becomes the errorType value inside the description parameter.
     */
    public static enum ClientEventErrorType
    {
        xmlParse("xmlParse"),
        jsonParse("jsonParse"),
        entitlement("entitlement"),
        unexpectedResponse("unexpectedResponse"),
        failureResponse("failureResponse"),
        missingData("missingData"),
        extraction("extraction");

        private String _type;

        private ClientEventErrorType(String type)
        {
            _type = type;
        }

        @Override
        public String toString()
        {
            return _type;
        }
    }

    /**
     * The toString value is put into the data string under the underlayingReason key.
     */
    public static enum ClientEventUnderlyingReason
    {
        CannotParseResponse("CannotParseResponse"),
        RequestFailed("RequestFailed"),
        MD5Mismatch("MD5Mismatch"),
        ArticleSizeMismatch("ArticleSizeMismatch"),
        ArticleDownloadFailed("ArticleDownloadFailed"),
        CannotAddReceipt("CannotAddReceipt"),
        PurchaseFailed("PurchaseFailed"),
        CannotOpenPurchaseDialog("CannotOpenPurchaseDialog"),
        MissingPurchaseInfo("MissingPurchaseInfo"),
        WrongUserSignedIn("WrongUserSignedIn"),
        UserNotSignedIn("UserNotSignedIn"),
        PublisherQuotaExceeded("PublisherQuotaExceeded"),
        CannotContactStore("CannotContactStore"),
        CannotLoadArticle("CannotLoadArticle");

        private String _reason;

        private ClientEventUnderlyingReason(String reason)
        {
            _reason = reason;
        }

        @Override
        public String toString()
        {
            return _reason;
        }
    }

    /**
     * Optional HTTP details added to the end of the data string. Fields left null are dropped when
     * the string is built.
     */
    public static class ClientEventPayload
    {
        public String httpStatusCode;
        public String httpStatusString;
        public String message;
        public String requestUrl;
        public String entitlementTicket;

        public Map<String, String> getPropertiesMap()
        {
            // Every field is added even when null. getKeyValuePairsString later skips the null
            // entries.
            Map<String, String> prop = new HashMap<String, String>();
            prop.put("httpStatusCode", this.httpStatusCode);
            prop.put("httpStatusString", this.httpStatusString);
            prop.put("message", this.message);
            prop.put("requestUrl", this.requestUrl);
            prop.put("entitlementTicket",this. entitlementTicket);
            return prop;
        }
    }

    @Inject SettingsService _settingsService;
    @Inject DeviceUtils _deviceUtils;
    @Inject HttpUtils _httpUtils;
    @Inject AnalyticsTracker _analyticsTracker;
    @Inject BackgroundExecutor _backgroundExecutor;

    @Inject
    public LoggingService()
    {
    }

    public void logClientEvent(String entityId, ClientEvent event, ClientEventErrorType errorType, String data)
    {
        String eventName = event == null ? null : event.toString();
        Map<String, String> desc = new HashMap<String, String>();
        // Example: errorType null gives the map {errorType=null}. That turns into an empty string,
        // so sendClientEvent sends no description parameter.
        desc.put("errorType", errorType != null ? errorType.toString() : null);
        String description = getKeyValuePairsString(desc);
        sendClientEventInBackground(entityId, eventName, description, data);
    }

    public void logClientEvent(String entityId, ClientEvent event, ClientEventErrorType errorType,
                               String integratorId, String articleId, String responseSizeExpected,
                               String responseSizeActual, String message,
                               ClientEventUnderlyingReason reason, ClientEventPayload payload)
    {
        Map<String, String> map = new HashMap<String, String>();
        map.put("articleId", articleId);
        map.put("integratorId", integratorId);
        map.put("responseSizeActual", responseSizeActual);
        map.put("responseSizeExpected", responseSizeExpected);
        map.put("message", message);
        // The key is sent exactly as written here, so any server-side parser must match this
        // spelling.
        map.put("underlayingReason", reason == null ? null : reason.toString());
        String data = getKeyValuePairsString(map);

        if (payload != null)
        {
            String payloadData = getKeyValuePairsString(payload.getPropertiesMap());
            // The payload pairs follow the main pairs after a single space. With empty main pairs,
            // data begins with that space.
            data = data + " " + payloadData;
        }

        // The packed string takes the place of data in the short overload, which adds the error
        // type and queues the request.
        logClientEvent(entityId, event, errorType, data);
    }

    public LoggingServiceParameterBuilder createLogBuilder()
    {
        // Each call returns a new builder bound to this service. Builders are not shared.
        return new LoggingServiceParameterBuilder(this);
    }

    protected void sendClientEventInBackground(final String entityId, final String code,
                                               final String description, final String data)
    {
        Runnable runner = new Runnable()
        {
            @Override
            public void run()
            {
                sendClientEvent(entityId, code, description, data);
            }
        };
        // The caller returns at once. Network work and its errors stay on the executor's thread.
        _backgroundExecutor.execute(runner);
    }

    protected void sendClientEvent(final String entityId, final String code, final String description,
                                   final String data)
    {
        try
        {
            String logWebserviceUrl = _settingsService.getLoggingEndpoint();
            // With no endpoint configured, the event is silently dropped and no request is made.
            if (Strings.isNullOrEmpty(logWebserviceUrl))
            {
                return;
            }

            // The device, session, OS, version, app and account parameters come first, followed by
            // the optional event fields that are not empty.
            List<NameValuePair> queryParameters = getDefaultQueryParams();

            if (!Strings.isNullOrEmpty(entityId))
            {
                queryParameters.add(new NameValuePair("entityId", entityId));
            }

            if (!Strings.isNullOrEmpty(code))
            {
                queryParameters.add(new NameValuePair("code", code));
            }

            if (!Strings.isNullOrEmpty(description))
            {
                queryParameters.add(new NameValuePair("description", description));
            }

            if (!Strings.isNullOrEmpty(data))
            {
                queryParameters.add(new NameValuePair("data", data));
            }

            // The trailing question mark is added before the encoded parameters, so the final URL
            // has the form endpoint/logClientEvent?clientId=…
            String fullUrl = UriUtils.combinePathParts(
                    logWebserviceUrl, "/logClientEvent?");

            Request request = _httpUtils.createRequestBuilder()
                    .url(fullUrl + _httpUtils.encodeUrlParameters(queryParameters))
                    .build();
            // execute blocks until the server answers, which is acceptable because this runs on
            // the background executor.
            Response response = _httpUtils.getHttpClient().newCall(request).execute();

            ResponseBody body = response.body();
            try
            {
                // Non-2xx responses are only logged. Nothing is retried.
                if (!response.isSuccessful())
                {
                    DpsLog.w(DpsLogCategory.LOGGING, "Unsuccessful response code [%d] received from logging server.",
                            response.code());
                }
            }
            finally
            {
                // The body is closed in finally so the connection is released even if the warning
                // throws. A failure to close is ignored.
                if (body != null)
                {
                    try
                    {
                        body.close();
                    }
                    catch (IOException ignore)
                    {
                    }
                }
            }
        }
        catch (IOException e)
        {
            // I/O failures in building the request or on the network are logged and swallowed, so
            // logging never disturbs the caller.
            DpsLog.w(DpsLogCategory.LOGGING, e, "Error while logging using logClientEvent");
        }
    }

    protected List<NameValuePair> getDefaultQueryParams()
    {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new NameValuePair("clientId", _deviceUtils.getDeviceName()));
        nameValuePairs.add(new NameValuePair("sessionId", _analyticsTracker.getDeviceId()));
        nameValuePairs.add(new NameValuePair("clientOs", Build.VERSION.RELEASE));
        nameValuePairs.add(new NameValuePair("clientVersion", _deviceUtils.getMarketingVersion()));
        nameValuePairs.add(new NameValuePair("appId", _deviceUtils.getApplicationId()));
        nameValuePairs.add(new NameValuePair("accountId", _settingsService.getProjectId()));
        return nameValuePairs;
    }

    protected String getKeyValuePairsString(Map<String, String> map)
    {
        // Entries with null values are skipped, and every other entry adds "key=value ". Example:
        // {a=1, b=null, c=2} gives "a=1 c=2 ", trimmed to "a=1 c=2". The order follows the map's
        // iteration, so with a HashMap it is not fixed.
        String str = "";
        String keyValueSeparator = " ";

        for (Map.Entry<String, String> entry : map.entrySet())
        {
            if (entry.getValue() != null)
            {
                str += String.format("%s=%s", entry.getKey(), entry.getValue()) + keyValueSeparator;
            }
        }
        if (!Strings.isNullOrEmpty(str))
        {
            // This removes the single trailing separator. An empty result, from an empty map or
            // all nulls, is returned as "".
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }
}
