/*
 * Bridge object a web view exposes to page JavaScript: it turns link requests from the page into
 * viewer navigation chosen by URI scheme, and forwards touch events and scroll queries to a
 * JavascriptEventHandler. Methods marked @JavascriptInterface are invoked on the web view's
 * JavaScript bridge thread rather than the UI thread, so navto and goto handling is posted through
 * ThreadUtils. Collaborators come from the application graph at construction, and the handler
 * stays fixed for the object's life.
 */
package com.adobe.dpspubs.inspire.webview;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.articlemodel.parser.OverlayType;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.DynamicContentContext;
import com.adobe.dpspubs.inspire.collectionview.controller.NavigationController;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.utils.ExternalIntentHandler;
import com.adobe.dpspubs.inspire.utils.UriUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.google.common.base.Strings;

import javax.inject.Inject;

public class DpsWebViewJavascriptInterface {

    private final CollectionContext _collectionContext;
    private final DynamicContentContext _contentContext;
    @Inject ExternalIntentHandler _externalIntentHandler;
    @Inject ThreadUtils _threadUtils;
    private JavascriptEventHandler _handler;
    /**
     * Overlay id used to tag analytics when a URI goes to an external app; it is not checked for
     * null here.
     */
    private String _webOverlayId;
    
    public DpsWebViewJavascriptInterface(final CollectionContext collectionContext, final DynamicContentContext contentContext, final JavascriptEventHandler handler, String webOverlayId) {
        // Injection runs before anything else because openInNewWindow uses the injected fields. A
        // null handler is rejected because jsEvent and api15CanScroll call it without any check.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        if (handler == null) {
            throw new IllegalArgumentException("Handler cannot be null.");
        }
        _collectionContext = collectionContext;
        _contentContext = contentContext;
        _handler = handler;
        _webOverlayId = webOverlayId;
    }

    @JavascriptInterface
    public void openInNewWindow(final String href) {
        // A null or empty href is ignored without a log. Schemes are matched case-insensitively,
        // so NAVTO: and navto: take the same branch.
        if (!Strings.isNullOrEmpty(href)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", href);
            final Uri uri = Uri.parse(href);
            final NavigationController navController = _collectionContext.getNavigationController();
            
            if ("navto".equalsIgnoreCase(uri.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    public void run() {
                        navController.handleNavToUri(uri);
                    }
                });
                    
            } else if ("goto".equalsIgnoreCase(uri.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    public void run() {
                        navController.handleGoToUri(uri);
                    }
                });
                    
            } else if (UriUtils.isFileUri(uri) || UriUtils.isHttpUri(uri)) {
                // File and HTTP URIs, as UriUtils classifies them, go to the navigation controller
                // with the current content context; unlike the two branches above, this call is
                // not posted to the UI thread.
                navController.handleUri(_contentContext, uri, true);
            
            } else {
                // Any other scheme is offered to an external activity, with analytics tagged by
                // overlay id and the WEBVIEW overlay type. A false return means no activity took
                // it, and that is only logged.
                if (!_externalIntentHandler.handleUriWithAnalytics(uri, _webOverlayId, OverlayType.WEBVIEW)) {
                    DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", href);
                }
            }
            
        }
    }

    @JavascriptInterface
    public void jsEvent(final String eventType, final int scrollX, final int scrollY, final int dX, final int dY, final boolean consumed) {
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "Received %s event with scrollX,Y: %d,%d deltaX,Y: %d,%d consumed: %s",
                        eventType, scrollX, scrollY, dX, dY, consumed);
        // Values pass through unchanged and still on the bridge thread; any thread switch is left
        // to the handler.
        _handler.onJSEvent(eventType, scrollX, scrollY, dX, dY, consumed);
    }
    
    @JavascriptInterface
    public boolean api15CanScroll(int scrollX, int scrollY, int dX, int dY) {
        // The boolean goes straight back to the calling page script.
        return _handler.canScroll(scrollX, scrollY, dX, dY);
    }
}
