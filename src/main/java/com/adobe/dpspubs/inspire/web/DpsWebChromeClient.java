/*
 * Routes WebView JavaScript console output and alerts into the app log, and grows Web SQL database
 * quotas on demand. Console messages are logged at a level that follows their severity. Alerts are
 * always logged, and while alerts are disabled they are confirmed without a dialog. Quota requests
 * are answered with double the estimated size.
 */
package com.adobe.dpspubs.inspire.web;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;

/**
 * An implementation of a WebChromeClient specialized for our WebViews.
 *
 */
public class DpsWebChromeClient extends WebChromeClient
{
    /**
     * Read by onJsAlert. While it is false, every alert is confirmed and consumed instead of being
     * passed on to the WebView's default handling.
     */
    private boolean _jsAlertsEnabled = false;



    /**
     * This method is overridden to log console messages that come from the browser.
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage)
    {
        // Yields, for example, "boom\n    at page.js:12": the message first, then the source and
        // line number on an indented second line.
        String formatString = "%s\n    at %s:%s";
        // ERROR, LOG and WARNING map to error, info and warn. Every other level, such as TIP or
        // DEBUG, falls through to debug.
        if (ConsoleMessage.MessageLevel.ERROR.equals(consoleMessage.messageLevel())) {
            DpsLog.e(DpsLogCategory.WEBVIEW, formatString,
                     consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        } else if (ConsoleMessage.MessageLevel.LOG.equals(consoleMessage.messageLevel())) {
            DpsLog.i(DpsLogCategory.WEBVIEW, formatString,
                     consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        } else if (ConsoleMessage.MessageLevel.WARNING.equals(consoleMessage.messageLevel())) {
            DpsLog.w(DpsLogCategory.WEBVIEW, formatString,
                     consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        } else {
            DpsLog.d(DpsLogCategory.WEBVIEW, formatString,
                     consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        }
        // Returning true marks the message as handled, so the WebView does not also log it through
        // its own default output.
        return true;
    }



    /**
     * This method is overridden to log JS Alerts.
     *
     * Every alert message is logged. When alerts are not enabled, the alert
     * is confirmed and consumed here.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        DpsLog.i(DpsLogCategory.JS_BRIDGE, "Message from JS: \"%s\"", message);

        // When alerts are disabled, confirm all javascript alerts and consume them
        if (!_jsAlertsEnabled) {
            // The page's JavaScript waits until the JsResult is answered, so confirming lets the
            // script continue. Returning true tells the WebView that no dialog will be shown.
            result.confirm();
            return true;
        }

        // Do not consume this JS Alert
        return false;

    }

    /**
     * For example, an estimated size of 5 MB yields a 10 MB quota, whatever currentQuota or
     * totalUsedQuota hold.
     */
    @Override
    public void onExceededDatabaseQuota(String url, String name, long currentQuota,
                                        long estimatedSize, long totalUsedQuota,
                                        WebStorage.QuotaUpdater quotaUpdater)
    {
        // Grant twice the estimated size as the new database quota.
        quotaUpdater.updateQuota(2*estimatedSize);
    }
}
