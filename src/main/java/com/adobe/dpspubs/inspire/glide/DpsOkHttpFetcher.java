/*
 * Fetches one image url for Glide with the app's injected OkHttp client and copies the url's
 * headers onto the request. Glide runs loadData and then cleanup, which closes the stream and the
 * response body. cancel may come from another thread to stop the call while it runs.
 */
package com.adobe.dpspubs.inspire.glide;

import com.adobe.dpspubs.inspire.MainApplication;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.util.ContentLengthInputStream;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.inject.Inject;

/**
 * Fetches an image for Glide with the app's OkHttp client.
 */
public class DpsOkHttpFetcher implements DataFetcher<InputStream> {

    /**
     * Set by the injection in the constructor, before loadData can use it.
     */
    @Inject
    OkHttpClient _client;

    private final GlideUrl _url;
    /**
     * Volatile because cancel reads it from a thread other than the one running loadData.
     */
    private volatile Call _call = null;
    private ResponseBody _responseBody = null;
    private InputStream _stream = null;

    public DpsOkHttpFetcher(GlideUrl url) {
        _url = url;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        final Request.Builder requestBuilder = new Request.Builder().url(_url.toStringUrl());
        for (Map.Entry<String, String> header : _url.getHeaders().entrySet()) {
            requestBuilder.addHeader(header.getKey(), header.getValue());
        }
        _call = _client.newCall(requestBuilder.build());

        // Blocks until the server answers. A cancel from another thread makes this throw instead.
        final Response response = _call.execute();
        // Stored before the status check so that cleanup still closes the body when a failed
        // response throws below.
        _responseBody = response.body();
        if (!response.isSuccessful()) {
            throw new IOException("Request failed with code " + response.code() + ": " + _url.toStringUrl());
        }
        _stream = ContentLengthInputStream.obtain(_responseBody.byteStream(), _responseBody.contentLength());
        return _stream;
    }

    @Override
    public void cleanup() {
        try {
            if (_stream != null) {
                _stream.close();
            }
            if (_responseBody != null) {
                _responseBody.close();
            }
        } catch (IOException e) {
            // Nothing is left to release.
        }
        // Cleared so that a second cleanup call closes nothing twice.
        _stream = null;
        _responseBody = null;
    }

    @Override
    public String getId() {
        return _url.getCacheKey();
    }

    @Override
    public void cancel() {
        // Read once into a local because the volatile field may change. A null call means loadData
        // has not started a request, so there is nothing to stop.
        final Call call = _call;
        if (call != null) {
            call.cancel();
        }
    }
}
