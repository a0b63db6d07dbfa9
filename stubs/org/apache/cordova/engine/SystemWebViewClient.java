/*
 * Stand-in for Apache Cordova (org.apache.cordova.engine): only the members the app calls,
 * written from those calls.
 */
package org.apache.cordova.engine;

import android.webkit.WebViewClient;

/**
 * Web view client of a SystemWebViewEngine. No plugin here claims URLs or requests, so it keeps
 * WebViewClient's answers: the web view loads every URL itself.
 */
public class SystemWebViewClient extends WebViewClient
{
    /**
     * parentEngine is dropped; Cordova's client keeps it.
     */
    public SystemWebViewClient(SystemWebViewEngine parentEngine)
    {
    }
}
