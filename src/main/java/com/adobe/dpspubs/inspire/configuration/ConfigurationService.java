package com.adobe.dpspubs.inspire.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.utils.HttpUtils;
import com.adobe.dpspubs.inspire.utils.NameValuePair;
import com.adobe.dpspubs.inspire.utils.PerformanceLogger;
import com.adobe.dpspubs.inspire.utils.SharedPreferencesFactory;
import com.newrelic.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Retrieves the service configuration and caches it locally.
 * 
 */
@Singleton
class ConfigurationService {


    /**
     * Starts empty. Emptiness means neither a network fetch nor the on-disk copy has filled it
     * yet.
     */
    private Map<String, String> _endpoints = new ConcurrentHashMap<String, String>();
    @Inject HttpUtils _httpUtils;
    @Inject SharedPreferencesFactory _sharedPreferencesFactory;
    @Inject ConfigurationParser _configParser;


    @Inject
    public ConfigurationService() {
    }
    

    /**
     * Gets the service endpoints, either retrieving them from the server, or returning cached endpoints if a problem is encountered.
     * @param url
     *            A string representing the URL to call to retrieve the configuration endpoints.
     * @return A map of service names to endpoint URLs that is very likely not {@code null} but may be empty.
     * @throws IOException
     *             If accessing the server throws and no local cache exists on this device.
     */
    public synchronized Map<String, String> getEndpoints(String url) throws IOException {
        // The network is tried only while nothing is loaded. Once the map is filled, later calls
        // return it without refreshing.
        if (_endpoints.isEmpty()) {
            try {
                // Try to get it from the network;
                refreshEndpoints(url);
            } catch (IOException e) {
                // A network failure is swallowed only if the persisted copy is non-empty. With no
                // cache, the original IOException propagates.
                if (getCachedEndpoints().isEmpty()) {
                    throw e;
                }
            }
        }

        return _endpoints;
    }

    /**
     * Loads persisted endpoints into memory on first use. If memory and disk are both empty, the
     * returned map is empty, not null.
     */
    public Map<String, String> getCachedEndpoints() {
        if (_endpoints.isEmpty()) {
            // Get the cached version
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(
                    "ConfigurationPrefs", Context.MODE_PRIVATE);

            // The unchecked cast relies on setEndpoints storing only strings under
            // ConfigurationPrefs.
            Map<String, String> endpoints = (Map<String, String>) prefs.getAll();
            if (endpoints != null && !endpoints.isEmpty()) {
                _endpoints.putAll(endpoints);
            }
        }
        return _endpoints;
    }

    /**
     * Calls the configuration service to retrieve up-to-date endpoints.
     * 
     * @param url
     *            A string representing the URL to call to retrieve the configuration endpoints.
     * @throws IOException
     *             If the external service throws, or there is any other problem while parsing the
     *             endpoints.
     */
    @SuppressWarnings("deprecation")
    public synchronized void refreshEndpoints(String url) throws IOException {

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Config Service Request");
        if (MainApplication.isPerformance()) {
            PerformanceLogger.startTimeStamp("CONFIG_REQUEST",
                    "Configuration request" + PerformanceLogger.URL + url);
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // indicate we want to know only about viewer roles
        params.add(new NameValuePair("role", "viewer"));
        
        Request.Builder rBuilder = _httpUtils.createRequestBuilder()
                .url(url + "/1?" + _httpUtils.encodeUrlParameters(params)).get();

        Response response = null;
        Request request;
        if(!(rBuilder instanceof Request.Builder)) {
            request = rBuilder.build();
        } else {
             request = OkHttp2Instrumentation.build(rBuilder);
        }
        OkHttpClient client = _httpUtils.getHttpClient();
        Call call;
        if(!(client instanceof OkHttpClient)) {
            call = client.newCall(request);
        } else {
            call = OkHttp2Instrumentation.newCall(client,request);
        }
        // execute() blocks, so this must run off the main thread. A transport failure throws here,
        // before the try below, so that close is not reached.
        response = call.execute();
        ResponseBody body = response.body();
        
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Config Service Response");
        if (MainApplication.isPerformance()) {
            PerformanceLogger.endTimeStamp("CONFIG_REQUEST",
                    "Configuration request" + PerformanceLogger.URL + url);
        }

        // Once a response exists, the body is closed on every path, including parse failures and
        // non-2xx statuses.
        try {
            // throw an exception if failed
            if (response.isSuccessful()) {
                InputStream in = body.byteStream();

                Map<String, String> parsedEndpoints;
                parsedEndpoints = _configParser.parseViewerRoles(in);

                // Cache the endpoints. Setting sets the endpoints.
                setEndpoints(parsedEndpoints);
            } else {
                // A non-2xx status becomes an IOException carrying the body text, which lets
                // getEndpoints fall back to the cache.
                throw new IOException(body.string());
            }
        } finally {
            if (body != null) {
                try {
                    body.close();
                } catch (IOException e) {
                    // Ignore exception while closing as we have more important exception
                }
            }
        }
    }

    /**
     * Updates the endpoints cache and persists it, unless the value is unchanged.
     * 
     * @param endpoints the value to set; must not be {@code null} or empty
     */
    private synchronized void setEndpoints(Map<String, String> endpoints) {
        // Equal maps skip both the assignment and the disk write. This includes an empty result
        // while nothing is loaded, which returns here without throwing.
        if (endpoints != null && endpoints.equals(_endpoints)) {
            return;
        }

        if (endpoints == null || endpoints.isEmpty()) {
            throw new IllegalArgumentException("Endpoints shouldn't be null");
        }

        _endpoints = endpoints;

        // Put the original on the disk
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(
                "ConfigurationPrefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        // Clearing first drops names missing from the new response, so the file mirrors the latest
        // response exactly.
        editor.clear();
        for (Map.Entry<String, String> entry : _endpoints.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        // apply() writes asynchronously, but the in-memory map is already current.
        editor.apply();
    }
}
