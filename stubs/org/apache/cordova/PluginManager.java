/*
 * Stand-in for Apache Cordova (org.apache.cordova): only the members the app calls, written from
 * those calls.
 */
package org.apache.cordova;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The plugins of one web view. A plugin is made and initialized on the first exec call to its
 * service.
 */
public class PluginManager
{
    private static final String TAG = "PluginManager";

    private final CordovaWebView _webView;
    private final CordovaInterface _cordova;
    private final Map<String, PluginEntry> _entries = new HashMap<String, PluginEntry>();
    private final Map<String, CordovaPlugin> _plugins = new HashMap<String, CordovaPlugin>();

    PluginManager(CordovaWebView webView, CordovaInterface cordova, List<PluginEntry> pluginEntries)
    {
        _webView = webView;
        _cordova = cordova;
        for (PluginEntry entry : pluginEntries)
        {
            _entries.put(entry.service, entry);
        }
    }

    /**
     * Runs an exec call from the page: the named service's plugin executes the action with the
     * arguments (a JSON array), and its results go back to the page's callback.
     */
    public void exec(String service, String action, String callbackId, String rawArgs)
    {
        CallbackContext callbackContext = new CallbackContext(callbackId, _webView);
        CordovaPlugin plugin = getPlugin(service);
        if (plugin == null)
        {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
            return;
        }
        try
        {
            if (!plugin.execute(action, new JSONArray(rawArgs), callbackContext))
            {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        }
        catch (JSONException e)
        {
            // Only JSONException is caught here; Cordova also catches any other exception from the
            // plugin and sends its message back as an error result.
            Log.e(TAG, "Bad arguments for " + service + "." + action, e);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
    }

    /**
     * Returns the service's plugin, made on first use, or null when config.xml names no such
     * service or its class cannot be made.
     */
    public synchronized CordovaPlugin getPlugin(String service)
    {
        CordovaPlugin plugin = _plugins.get(service);
        PluginEntry entry = _entries.get(service);
        if (plugin == null && entry != null)
        {
            try
            {
                plugin = (CordovaPlugin) Class.forName(entry.pluginClass).newInstance();
            }
            catch (ReflectiveOperationException | ClassCastException e)
            {
                Log.e(TAG, "Cannot make plugin " + entry.pluginClass, e);
                return null;
            }
            plugin.initialize(_cordova, _webView);
            _plugins.put(service, plugin);
        }
        return plugin;
    }

    public synchronized void onDestroy()
    {
        for (CordovaPlugin plugin : _plugins.values())
        {
            plugin.onDestroy();
        }
    }
}
