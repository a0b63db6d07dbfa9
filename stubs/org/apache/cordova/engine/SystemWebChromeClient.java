/*
 * Stand-in for Apache Cordova (org.apache.cordova.engine): only the members the app calls,
 * written from those calls.
 */
package org.apache.cordova.engine;

import android.webkit.WebChromeClient;

/**
 * Chrome client of a SystemWebViewEngine. Exec calls come through the engine's JavaScript
 * interface, so it keeps WebChromeClient's answers.
 */
public class SystemWebChromeClient extends WebChromeClient
{
    /**
     * parentEngine is dropped; Cordova's client keeps it.
     */
    public SystemWebChromeClient(SystemWebViewEngine parentEngine)
    {
    }
}
