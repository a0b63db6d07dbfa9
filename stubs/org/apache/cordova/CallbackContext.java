/*
 * Stand-in for Apache Cordova (org.apache.cordova): only the members the app calls, written from
 * those calls.
 */
package org.apache.cordova;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One exec call's way back to the page. A result without keepCallback finishes it; later results
 * are dropped.
 */
public class CallbackContext
{
    private static final String TAG = "CallbackContext";

    private final String _callbackId;
    private final CordovaWebView _webView;
    private boolean _finished = false;

    public CallbackContext(String callbackId, CordovaWebView webView)
    {
        _callbackId = callbackId;
        _webView = webView;
    }

    public void sendPluginResult(PluginResult pluginResult)
    {
        synchronized (this)
        {
            if (_finished)
            {
                Log.w(TAG, "Result dropped, callback " + _callbackId + " has already finished");
                return;
            }
            _finished = !pluginResult.getKeepCallback();
        }
        _webView.sendPluginResult(pluginResult, _callbackId);
    }

    public void success()
    {
        sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    public void success(JSONObject message)
    {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(JSONArray message)
    {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(String message)
    {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void error(int code)
    {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, code));
    }
}
