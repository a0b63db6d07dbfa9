/*
 * Configures a WebView's settings for viewer content; the one-argument form keeps caching on. Each
 * call overwrites the four settings it touches, so it can be applied again to a web view that has
 * already been configured.
 */
package com.adobe.dpspubs.inspire.web;

import android.annotation.SuppressLint;
import android.webkit.WebSettings;
import android.webkit.WebView;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Applies the settings every viewer web view needs: JavaScript and DOM storage for the content's
 * scripts, file access for downloaded content, and the cache mode.
 */
@Singleton
public class WebViewUtils
{
    @Inject
    public WebViewUtils()
    {
    }

    public void applyViewerConfig(WebView webView)
    {
        applyViewerConfig(webView, true);
    }

    /**
     * With caching off, every resource is loaded afresh instead of from the web view's cache.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void applyViewerConfig(WebView webView, boolean cachingEnabled)
    {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        // LOAD_DEFAULT lets the web view use its cache under the usual HTTP cache rules.
        settings.setCacheMode(cachingEnabled ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
    }
}
