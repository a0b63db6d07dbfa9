/*
 * Decides which touch gestures a web view consumes. A down event is claimed when the view exists
 * and is either hidden or accepts user interaction. A confirmed single tap is claimed only when
 * the view exists but is hidden. That tap then tries to load the content, and records a URL click
 * for web overlays whose address is http or file. Scroll deltas are passed through unchanged.
 */
package com.adobe.dpspubs.inspire.webview;

import android.view.MotionEvent;
import android.view.View;

import com.adobe.dpspubs.inspire.analytics.AnalyticsTracker;
import com.adobe.dpspubs.inspire.articlemodel.WebviewOverlay;
import com.adobe.dpspubs.inspire.collectionview.gesture.OnGestureListener;
import com.adobe.dpspubs.inspire.content.overlays.web.WebOverlayView;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.utils.UriUtils;

public class DpsWebViewGestureListener extends OnGestureListener.SimpleOnGestureListener {
    private final DpsAbstractWebView _dpsWebView;

    public DpsWebViewGestureListener(DpsAbstractWebView dpsWebView) {
        _dpsWebView = dpsWebView;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Indicate whether the gesture was consumed.
        boolean result = false;

        // With no backing view, nothing is consumed.
        if (_dpsWebView.getView() != null) {
            // A hidden view claims the down event even when user interaction is off.
            if (_dpsWebView.getVisibility() != View.VISIBLE) {
                result = true;

            } else if (_dpsWebView.isUserInteractionEnabled()) {
                // The gesture should be consumed.
                result = true;
            }
        }

        return result;
    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent e) {
        // Indicate whether the gesture was consumed.
        boolean result = false;

        if (_dpsWebView.getView() != null) {
            if (_dpsWebView.getVisibility() != View.VISIBLE) {
                // The click is tracked only when loadContent reports success and the view is a web
                // overlay; the tap counts as consumed either way.
                if (_dpsWebView.loadContent()) {
                    if (_dpsWebView instanceof WebOverlayView) {
                        WebviewOverlay webOverlay = ((WebOverlayView) _dpsWebView).getArticleOverlay();
                        if (UriUtils.isHttpUri(webOverlay.uri) || UriUtils.isFileUri(webOverlay.uri)) {
                            ((WebOverlayView) _dpsWebView).getTracker().trackUrlClick(webOverlay.uri.toString(), AnalyticsTracker.UrlDestination.IN_WEB_VIEWER);
                        }
                    }
                }

                // The gesture has been consumed.
                result = true;
            }
        }

        return result;
    }

    @Override
    public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D deltaVector) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", deltaVector.x, deltaVector.y);
        // Returns the delta as given, so this listener never limits scrolling.
        return (deltaVector);
    }
}
