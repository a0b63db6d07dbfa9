/*
 * WebViewClient for in-app HTML content. It lets the web view load URIs it can resolve itself,
 * serves the shared resources of DynamicContent from local files, and calls window.onAppear once
 * per page load. Shared-resource URIs are rewritten by SharedResourceUtils both when deciding
 * overrides and when intercepting requests. An AtomicBoolean, re-armed in onPageStarted and
 * cleared in onPageFinished, stops onAppear from running twice if onPageFinished is reported more
 * than once for a load.
 */
package com.adobe.dpspubs.inspire.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.DynamicContent;
import com.adobe.dpspubs.inspire.model.SharedResource;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.SharedResourceUtils;
import com.adobe.dpspubs.inspire.utils.UriUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class InAppBrowserClient extends WebViewClient {

    @Inject NetworkUtils _networkUtils;
    @Inject SharedResourceUtils _sharedResourceUtils;
    
    /**
     * Starts true, so a page that finishes before any onPageStarted still gets onAppear.
     */
    private final AtomicBoolean _canDispatchOnAppear = new AtomicBoolean(true);
    private final ContentElement _contentElement;
    /**
     * Handed to SharedResourceUtils for URI rewriting; it is only used when the content element is
     * DynamicContent.
     */
    private final Map<String, SharedResource> _sharedResources;
    
    public InAppBrowserClient(final ContentElement contentElement, final Map<String, SharedResource> sharedResources) {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _contentElement = contentElement;
        _sharedResources = sharedResources;
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        Uri newUri = Uri.parse(url);
        // Only DynamicContent rewrites shared-resource URIs; for any other element, newUri stays
        // the plain parse of url.
        if (_contentElement instanceof DynamicContent) {
            newUri = _sharedResourceUtils.convertSharedResourceUri((DynamicContent)_contentElement, _sharedResources, Uri.parse(url));
        }

        boolean shouldOverride;
        //  override loading for URIs the web view can't resolve itself; let the web view load the rest
        if ( UriUtils.isResolvableUri(newUri, _networkUtils)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
            shouldOverride = false;
        } else {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
            shouldOverride = true;
        }

        // True stops the web view from loading the URI, and nothing else is done with it in this
        // method.
        return shouldOverride;
    }
    
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String request) {

        // Null lets the web view perform its normal load for this request.
        WebResourceResponse resourceResponse = null;
        // serve shared resources from their local files
        if (_contentElement instanceof DynamicContent) {
            Uri uri = Uri.parse(request);
            Uri newUri = _sharedResourceUtils.convertSharedResourceUri((DynamicContent)_contentElement, _sharedResources, uri);

            // This is a reference comparison: a different Uri object is taken to mean the request
            // named a shared resource that was mapped to a local file.
            if (newUri != uri) {
                // The MIME type comes from the rewritten path, while the encoding is declared
                // UTF-8 whatever the file type.
                String mimeType = _sharedResourceUtils.getMimeType(newUri.toString());

                try {
                    File file = new File(newUri.getPath());
                    // The stream is not closed here; it goes to the web view inside the response.
                    InputStream is = new FileInputStream(file);
                    if (is != null) {
                        resourceResponse =  new WebResourceResponse(mimeType, "UTF-8", is);
                    }
                } catch (FileNotFoundException ioIgnored) {
                    // can't load it properly
                    DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest file not found: %s", newUri.toString());
                }
            }
        }

        return resourceResponse;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // compareAndSet flips true to false in one atomic step, so only the first finish after a
        // start runs the script, even when callbacks overlap.
        if (_canDispatchOnAppear.compareAndSet(true, false)) {

            // The guard keeps pages without a window.onAppear function from throwing. The result
            // callback is null, so any return value is dropped.
            final String javascriptcall =
                    "(function() {\n" +
                            "    if (window.onAppear) { window.onAppear(); }\n" +
                            "})();";

            view.evaluateJavascript(javascriptcall, null);
        }
    }
    
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Re-arms dispatch so each new load, reloads included, gets one onAppear call.
        _canDispatchOnAppear.set(true);
    }
}
