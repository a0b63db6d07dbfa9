/*
 * Stand-in for Apache Cordova (org.apache.cordova): only the members the app calls, written from
 * those calls.
 */
package org.apache.cordova;

import android.view.View;

/**
 * The platform web view behind a CordovaWebView.
 */
public interface CordovaWebViewEngine
{
    /**
     * Opens the page's way in to the plugins of the given web view.
     */
    void init(CordovaWebView parentWebView);

    View getView();

    void loadUrl(String url);

    /**
     * Runs the script in the page, on the main thread.
     */
    void evaluateJavascript(String js);

    void destroy();
}
