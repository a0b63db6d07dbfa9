/*
 * Cordova webview that forwards every DPS-specific call (content loading and unloading, pause and
 * resume, layout, scroll listeners and client lookup) straight to the DPS engine it was built
 * with. The Cordova base class receives the same engine, so both sides drive one underlying view.
 */
package com.adobe.dpspubs.inspire.webview;

import android.view.ViewGroup;

import org.apache.cordova.CordovaWebViewImpl;

public class DpsCordovaWebViewImpl extends CordovaWebViewImpl implements DpsCordovaWebView
{
    public DpsCordovaWebViewImpl(DpsCordovaWebViewEngine webViewEngine)
    {
        super(webViewEngine);
        // Keeps a DPS-typed reference so the DPS engine methods can be called without casting.
        _dpsCordovaWebViewEngine = webViewEngine;
    }

    @Override
    public boolean loadContent(String url)
    {
        // The result is whatever the engine reports for this url.
        return _dpsCordovaWebViewEngine.loadContent(url);
    }

    @Override
    public void unloadContent()
    {
        _dpsCordovaWebViewEngine.unloadContent();
    }

    @Override
    public void onResume()
    {
        _dpsCordovaWebViewEngine.onResume();
    }

    @Override
    public void onPause()
    {
        _dpsCordovaWebViewEngine.onPause();
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params)
    {
        _dpsCordovaWebViewEngine.setLayoutParams(params);
    }

    @Override
    public void addScrollListener(DpsAbstractWebView.ScrollListener scrollListener)
    {
        _dpsCordovaWebViewEngine.addScrollListener(scrollListener);
    }

    @Override
    public void removeScrollListener(DpsAbstractWebView.ScrollListener scrollListener)
    {
        _dpsCordovaWebViewEngine.removeScrollListener(scrollListener);
    }

    @Override
    public DpsSystemWebViewClient getWebViewClient()
    {
        return _dpsCordovaWebViewEngine.getWebViewClient();
    }

    /**
     * Same object as the engine passed to the base class.
     */
    private final DpsCordovaWebViewEngine _dpsCordovaWebViewEngine;
}
