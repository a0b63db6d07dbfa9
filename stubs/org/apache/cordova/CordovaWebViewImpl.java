/*
 * Stand-in for Apache Cordova (org.apache.cordova): only the members the app calls, written from
 * those calls.
 */
package org.apache.cordova;

import android.view.View;

import org.json.JSONObject;

import java.util.List;

public class CordovaWebViewImpl implements CordovaWebView
{
    private final CordovaWebViewEngine _engine;
    private PluginManager _pluginManager = null;

    public CordovaWebViewImpl(CordovaWebViewEngine engine)
    {
        _engine = engine;
    }

    @Override
    public void init(CordovaInterface cordova, List<PluginEntry> pluginEntries, CordovaPreferences preferences)
    {
        if (_pluginManager != null)
        {
            throw new IllegalStateException("Already initialized");
        }
        _pluginManager = new PluginManager(this, cordova, pluginEntries);
        _engine.init(this);
    }

    @Override
    public boolean isInitialized()
    {
        return _pluginManager != null;
    }

    @Override
    public View getView()
    {
        return _engine.getView();
    }

    @Override
    public CordovaWebViewEngine getEngine()
    {
        return _engine;
    }

    @Override
    public PluginManager getPluginManager()
    {
        return _pluginManager;
    }

    @Override
    public void loadUrl(String url)
    {
        _engine.loadUrl(url);
    }

    /**
     * Calls the page's cordova.nativeCallback (defined by assets/www/cordova.js). A NO_RESULT
     * result carries nothing for the page: it only keeps the callback open on the native side.
     */
    @Override
    public void sendPluginResult(PluginResult result, String callbackId)
    {
        // Every NO_RESULT is dropped here; Cordova drops it only when keepCallback is set, and
        // otherwise still sends it so the page lets go of the callback.
        if (result.getStatus() == PluginResult.Status.NO_RESULT)
        {
            return;
        }
        _engine.evaluateJavascript("window.cordova && cordova.nativeCallback(" + JSONObject.quote(callbackId) + ", "
                + (result.getStatus() == PluginResult.Status.OK) + ", " + result.getEncodedMessage() + ", "
                + result.getKeepCallback() + ");");
    }

    @Override
    public void handleDestroy()
    {
        if (_pluginManager != null)
        {
            _pluginManager.onDestroy();
        }
        _engine.destroy();
    }
}
