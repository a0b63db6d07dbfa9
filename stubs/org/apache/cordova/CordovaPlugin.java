/*
 * Stand-in for Apache Cordova (org.apache.cordova): only the members the app calls, written from
 * those calls.
 */
package org.apache.cordova;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base of the native side of a JavaScript API: the PluginManager makes one instance per service
 * and web view, initializes it, and hands it the page's exec calls.
 */
public class CordovaPlugin
{
    public void initialize(CordovaInterface cordova, CordovaWebView webView)
    {
    }

    /**
     * Runs one action for the page. Returns false for an action the plugin does not know; the
     * page then gets an INVALID_ACTION error.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
    }

    /**
     * Called when the web view is destroyed.
     */
    public void onDestroy()
    {
    }
}
