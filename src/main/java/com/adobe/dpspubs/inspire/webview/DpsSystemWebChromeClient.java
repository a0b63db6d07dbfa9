package com.adobe.dpspubs.inspire.webview;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;

import org.apache.cordova.engine.SystemWebChromeClient;

public class DpsSystemWebChromeClient extends SystemWebChromeClient
{
    public DpsSystemWebChromeClient(DpsSystemWebViewEngine parentEngine)
    {
        super(parentEngine);
    }

    /**
     * Tell the client to display a javascript alert dialog. If the client
     * returns true, WebView will assume that the client will handle the
     * dialog. If the client returns false, it will continue execution.
     *
     * @param view      The WebView that initiated the callback.
     * @param message   The message to be displayed in the dialog.
     * @param jsResult  A JsResult to notify the webview when the client is complete.
     * @return true if the client will handle the dialog, false otherwise
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult jsResult)
    {
        DpsLog.i(DpsLogCategory.JS_BRIDGE, "Message from JS: \"%s\"", message);
        // While alerts are disabled, the alert is confirmed without being shown, so the page's
        // script keeps running instead of blocking.
        if (!_jsAlertsEnabled)
        {
            jsResult.confirm();
            return true;
        }
        // Returning false lets WebView show its default alert dialog.
        return false;
    }

    /**
     * Maps each console level to the matching DpsLog level. Levels other than error, log and
     * warning, such as tip and debug, are logged at debug level.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage)
    {
        String message = "%s\n    at %s:%s";
        if (ConsoleMessage.MessageLevel.ERROR.equals(consoleMessage.messageLevel()))
        {
            DpsLog.e(DpsLogCategory.WEBVIEW, message, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        }
        else if (ConsoleMessage.MessageLevel.LOG.equals(consoleMessage.messageLevel()))
        {
            DpsLog.i(DpsLogCategory.WEBVIEW, message, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        }
        else if (ConsoleMessage.MessageLevel.WARNING.equals(consoleMessage.messageLevel()))
        {
            DpsLog.w(DpsLogCategory.WEBVIEW, message, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        }
        else
        {
            DpsLog.d(DpsLogCategory.WEBVIEW, message, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        }
        // Returning true marks the message as handled, so WebView does not log it again.
        return true;
    }

    /**
     * Never set to true in the code shown, so alerts are always auto-confirmed.
     */
    private boolean _jsAlertsEnabled = false;
}
