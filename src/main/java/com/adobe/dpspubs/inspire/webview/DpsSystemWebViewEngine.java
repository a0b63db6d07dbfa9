/*
 * Adapts the Cordova system web view engine to the app's own engine interface by forwarding each
 * call to the DpsSystemWebView it was built with. The constructor lets the view register this
 * engine before storing the view. getWebViewClient returns the view's client rather than one held
 * by the engine.
 */
package com.adobe.dpspubs.inspire.webview;

import android.view.ViewGroup;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebViewEngine;

public class DpsSystemWebViewEngine extends SystemWebViewEngine implements DpsCordovaWebViewEngine {
    private final DpsSystemWebView _dpsSystemWebView;


    public DpsSystemWebViewEngine(DpsSystemWebView webView, CordovaPreferences preferences) {
        super(webView, preferences);
        DpsLog.d(DpsLogCategory.PERFORMANCE, "WebViewEngine Init");
        // The web view field is assigned only after initEngine(), so it is not yet
        // available to callbacks made during engine initialization.
        webView.initEngine(this);
        DpsLog.d(DpsLogCategory.PERFORMANCE, "WebViewEngine Init Done");
        _dpsSystemWebView = webView;
    }

    // CordovaWebView and DpsCordovaWebViewEngine abstraction

    @Override
    public boolean loadContent(String url) {
        // Returns the view's result unchanged; the engine keeps no content state of its own.
        return _dpsSystemWebView.loadContent(url);
    }

    @Override
    public void unloadContent() {
        _dpsSystemWebView.unloadContent();
    }

    @Override
    public void onResume() {
        _dpsSystemWebView.onResume();
    }

    @Override
    public void onPause() {
        _dpsSystemWebView.onPause();
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        _dpsSystemWebView.setLayoutParams(layoutParams);
    }

    @Override
    public void addScrollListener(DpsAbstractWebView.ScrollListener scrollListener) {
        _dpsSystemWebView.addScrollListener(scrollListener);
    }

    @Override
    public void removeScrollListener(DpsAbstractWebView.ScrollListener scrollListener) {
        _dpsSystemWebView.removeScrollListener(scrollListener);
    }

    @Override
    public DpsSystemWebViewClient getWebViewClient() {
        // The client is fetched from the view on each call, so it is whatever client the view
        // holds at that moment.
        return _dpsSystemWebView.getDpsWebViewClient();
    }

    /**
     * Gives callers the concrete view type for calls outside the engine interface.
     */
    public DpsSystemWebView getWebView() {
        return _dpsSystemWebView;
    }
}
