/*
 * Stand-in for Apache Cordova (org.apache.cordova.engine): only the members the app calls,
 * written from those calls.
 */
package org.apache.cordova.engine;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;

/**
 * Drives a SystemWebView. The page reaches the plugins through the JavaScript interface
 * "_cordovaBridge" (see assets/www/cordova.js); results come back through evaluateJavascript.
 */
public class SystemWebViewEngine implements CordovaWebViewEngine
{
    /**
     * The name under which the page finds the exec bridge.
     */
    public static final String BRIDGE_NAME = "_cordovaBridge";

    private final SystemWebView _webView;
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());

    public SystemWebViewEngine(SystemWebView webView, CordovaPreferences preferences)
    {
        // preferences is ignored here; Cordova's engine keeps it and reads its web view settings
        // from it.
        _webView = webView;
    }

    @Override
    public void init(CordovaWebView parentWebView)
    {
        // Only the bridge is added; Cordova's init also sets up the web settings, such as turning
        // JavaScript on, and the engine's clients.
        _webView.addJavascriptInterface(new ExecBridge(parentWebView), BRIDGE_NAME);
    }

    /**
     * What the page sees as window._cordovaBridge.
     */
    public static class ExecBridge
    {
        private final CordovaWebView _parentWebView;

        ExecBridge(CordovaWebView parentWebView)
        {
            _parentWebView = parentWebView;
        }

        /**
         * The page's exec call: service and action name the plugin call, argsJson is a JSON
         * array, and callbackId names the page's callbacks for the results.
         */
        @JavascriptInterface
        public void exec(String service, String action, String callbackId, String argsJson)
        {
            _parentWebView.getPluginManager().exec(service, action, callbackId, argsJson);
        }
    }

    @Override
    public View getView()
    {
        return _webView;
    }

    @Override
    public void loadUrl(String url)
    {
        _webView.loadUrl(url);
    }

    @Override
    public void evaluateJavascript(final String js)
    {
        _mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                _webView.evaluateJavascript(js, null);
            }
        });
    }

    @Override
    public void destroy()
    {
        _webView.destroy();
    }
}
