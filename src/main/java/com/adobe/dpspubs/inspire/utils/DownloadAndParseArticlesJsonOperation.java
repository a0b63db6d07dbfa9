/*
 * Fetches articles.json from a given server and parses it into article descriptors, blocking the
 * caller until the work is done. execute hands the HTTP request to the injected BackgroundExecutor
 * and then waits on a one-count latch. The task releases that latch in its finally block, so the
 * wait ends whether the fetch succeeds, fails or throws. The parsed list travels back through an
 * instance field, and the latch's happens-before ordering makes it visible to the waiting thread.
 */
package com.adobe.dpspubs.inspire.utils;

import com.adobe.dpspubs.inspire.model.vo.ArticleDescriptor;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.newrelic.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

public class DownloadAndParseArticlesJsonOperation
{
    @Inject
    BackgroundExecutor _executor;

    @Inject
    HttpUtils _httpUtils;

    @Inject
    ArticlesJsonParser _articlesJsonParser;

    /**
     * Never cleared between calls; on a fresh instance it stays null when the fetch fails or the
     * response is unsuccessful.
     */
    private ArrayList<ArticleDescriptor> _articleDescriptors;

    public ArrayList<ArticleDescriptor> execute(final String server)
    {
        final CountDownLatch _latch = new CountDownLatch(1);
        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    String serviceUrl = "http://" + server + "/articles.json";
                    Request.Builder builder = _httpUtils.createRequestBuilder().url(serviceUrl);
                    // Builds the request, and below the call, through OkHttp2Instrumentation when
                    // the object has the expected OkHttp type, and directly otherwise.
                    Request request = (!(builder instanceof Request.Builder)?builder.build():OkHttp2Instrumentation.build(builder));
                    OkHttpClient httpClient = _httpUtils.getHttpClient();
                    Call call = (!(httpClient instanceof OkHttpClient)?httpClient.newCall(request):OkHttp2Instrumentation.newCall(httpClient, request));
                    Response response = call.execute();
                    ResponseBody responseBody = response.body();
                    try
                    {
                        // Only a 2xx response is parsed; any other status leaves the field
                        // untouched, and the body is closed either way.
                        if (response.isSuccessful())
                        {
                            _articleDescriptors = _articlesJsonParser.parse(responseBody.byteStream());
                        }
                    }
                    finally
                    {
                        if (responseBody != null)
                        {
                            try
                            {
                                responseBody.close();
                            }
                            catch (IOException e)
                            {
                                // ignore
                            }
                        }
                    }
                }
                catch (IOException e)
                {
                    // ignore, the descriptors stay unset
                }
                finally
                {
                    _latch.countDown();
                }
            }
        });

        try
        {
            _latch.await();
        }
        catch (InterruptedException e)
        {
            // ignore and return whatever is, after latch.await();
        }
        return _articleDescriptors;
    }
}
