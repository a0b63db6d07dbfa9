/*
 * Stand-in for Apache Cordova (org.apache.cordova). The served Cordova versions take an androidx
 * AppCompatActivity, which the app's support-library activities are not, so this small
 * replacement keeps only the members the app calls, written from those calls.
 */
package org.apache.cordova;

import android.view.View;

import java.util.List;

/**
 * A web view that hosts plugins: it loads pages, hands exec calls from the page to the named
 * plugin, and sends each plugin result back to the page.
 */
public interface CordovaWebView
{
    void init(CordovaInterface cordova, List<PluginEntry> pluginEntries, CordovaPreferences preferences);

    boolean isInitialized();

    View getView();

    CordovaWebViewEngine getEngine();

    PluginManager getPluginManager();

    void loadUrl(String url);

    void sendPluginResult(PluginResult result, String callbackId);

    void handleDestroy();
}
