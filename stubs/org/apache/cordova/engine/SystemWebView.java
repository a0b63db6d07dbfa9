/*
 * Stand-in for Apache Cordova (org.apache.cordova.engine): only the members the app calls,
 * written from those calls.
 */
package org.apache.cordova.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The platform WebView that a SystemWebViewEngine drives.
 */
public class SystemWebView extends WebView
{
    /**
     * Unlike Cordova's, no key-event or scroll handling.
     */
    public SystemWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
