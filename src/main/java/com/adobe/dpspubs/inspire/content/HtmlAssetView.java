/*
 * Displays one HTML article in a web view and keeps its scroll place in the collection element of
 * its content context. The constructor stores the URI, anchor and content type, builds a lifecycle
 * delegate from injected helpers and runs postConstructInitialize. It then restores the saved
 * scroll position unless a named anchor is set. onScrollChanged writes an unscaled vertical offset
 * back to the collection element, and scrollToLastSavedPosition reads it again, first turning a
 * percentage position into pixels through JavaScript. navToNamedAnchor must run on the main
 * thread, and rejectOnTouchEvent decides at the start of each gesture whether the view gives that
 * gesture up.
 */
package com.adobe.dpspubs.inspire.content;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.DynamicContentContext;
import com.adobe.dpspubs.inspire.collectionview.controller.NavigationController;
import com.adobe.dpspubs.inspire.collectionview.view.CollectionDrawerLayout;
import com.adobe.dpspubs.inspire.content.delegates.ContentLifecycleDelegateFactory;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.ArticleScrollPosition;
import com.adobe.dpspubs.inspire.model.ScrollPosition;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.concurrent.CalledFromWrongThreadException;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.adobe.dpspubs.inspire.webview.DpsAbstractWebView;
import com.adobe.dpspubs.inspire.webview.IDpsWebViewSetting;

import javax.inject.Inject;

/**
 * Web view that shows an HTML article<br>
 */
@SuppressLint("SetJavaScriptEnabled")
public class HtmlAssetView
        extends DpsAbstractWebView
{
    public HtmlAssetView(
            CollectionContext collectionContext,
            DynamicContentContext contentContext,
            Uri uri,
            LoadPriority.ContentType contentType,
            String namedAnchor,
            SignalFactory signalFactory,
            boolean purgeOnHide)
    {
        super(IDpsWebViewSetting.WebViewType.ARTICLE, collectionContext, contentContext, "HTMLArticle", purgeOnHide);

        // A null URI is rejected before any of this class's state is set.
        if (uri == null)
        {
            throw new IllegalArgumentException("Uri is null");
        }

        _contentType = contentType;
        _namedAnchor.set(namedAnchor);
        _uri = uri;
        _scaleContentToFit = true;
        _useTransparentBackground = false;
        _userInteractionEnabled = true;

        // Reads the injected factory and ThreadUtils fields, so both must already hold values at
        // this point in construction; the delegate receives the content type stored just above.
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this, _contentType, signalFactory, _threadUtils);

        // Runs only after the URI, anchor and display flags are in place.
        postConstructInitialize();

        View targetView = getView();
        // Gives accessibility services the article title as the view's description.
        targetView.setContentDescription(_contentContext.getDynamicContent().getTitle());

        // Restore the saved scroll position unless a named anchor is set
        if (_namedAnchor.get() == null)
        {
            scrollToLastSavedPosition();
        }
    }

    @SuppressLint("NewApi")
    public void navToNamedAnchor(String anchorName)
    {
        // Both branches below drive the web view, hence the main-thread check.
        if (!_threadUtils.isMainThread())
        {
            throw new CalledFromWrongThreadException("Must be called on main/ui thread");
        }

        // Escape the anchor so it stays inside the JavaScript string literal
        String escapedAnchorName = anchorName == null ? null : anchorName.replace("\\", "\\\\").replace("\"", "\\\"");
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: the anchor a"b\c becomes a\"b\\c inside the literal.
        String navigationJavaScript = "window.location.hash=\"" + escapedAnchorName + "\";";

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) // less than kit kat, doesn't have evaluateJavascript
        {
            // Older releases apply the hash change by loading a javascript: URL, without reloading
            // the page.
            loadUrl("javascript:" + navigationJavaScript);
        }
        else
        {
            // Newer releases store the raw, unescaped anchor and reload the content instead of
            // running the script.
            _namedAnchor.set(anchorName);
            reloadContent();
        }
    }

    // Saves the scroll position so we can restore it later
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        // A horizontal-only move also reaches the save step; a call with no change does nothing.
        if ((l != oldl) || (t != oldt))
        {
            // Saving waits until a load has been requested and both the content context and the
            // Cordova web view exist.
            if (_hasLoadRequested && (_contentContext != null) && (_dpsCordovaWebView != null))
            {
                // Dividing by the current scale stores an unscaled offset: t = 600 at scale 1.5
                // stores 400, tagged with the initial scale factor.
                float pixelOffset = t / getWebViewClient().getScaleFactor();
                ScrollPosition scrollPosition = new ArticleScrollPosition((int) pixelOffset, getWebViewClient().getInitialScaleFactor());
                _contentContext.getCollectionElement().setScrollPosition(scrollPosition, new NavigationController.ScrollDescriptor(this, false), false);
                DpsLog.d(DpsLogCategory.WEBVIEW, "onScrollChanged(%s), scrollPosition saved (%s)", t, scrollPosition);
            }
        }
    }

    @Override
    public boolean rejectOnTouchEvent(MotionEvent event)
    {
        // Read on every event, but it only affects the decision made on ACTION_DOWN.
        boolean _isDrawerDisabled = _chromeCustomization.shouldHideDrawer();

        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // A gesture that starts left of the drawer's swipe threshold is rejected unless the
            // drawer is hidden; one that starts at or right of the threshold is kept.
            if (_isDrawerDisabled || ( event.getRawX() >= CollectionDrawerLayout.SWIPE_OPEN_THRESHOLD))
            {
                _forceRejectGesture = false;
            }else{
                _forceRejectGesture = true;
            }
        }
        // Events after ACTION_DOWN return the decision made when the gesture began.
        return _forceRejectGesture;
    }

    public void scrollToLastSavedPosition()
    {
        // The cast assumes the collection element holds an ArticleScrollPosition or null.
        final ArticleScrollPosition scrollPosition = (ArticleScrollPosition) _contentContext.getCollectionElement().getScrollPosition();

        // Is there a position to scroll to?
        if (scrollPosition != null)
        {
            // A percentage position needs the document height to be turned into a pixel offset
           if (scrollPosition.isPercentage())
            {
                WebView pinchWebView = (WebView) getView();
                // Only the page knows the document height, so it is fetched asynchronously and the
                // conversion happens in the callback.
                pinchWebView.evaluateJavascript("document.body.scrollHeight", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value)
                    {
                        DpsLog.d(DpsLogCategory.WEBVIEW, "scrollHeight=%s for %s", value, _contentContext.getDynamicContent().getName());
                        // The height arrives as a string and is parsed as an integer.
                        Integer scrollHeight = Integer.parseInt(value);
                        // A height of zero or less leaves the saved percentage in place and does
                        // not scroll.
                        if (scrollHeight > 0)
                        {
                            // getFractionOffset is a percentage: 25 with a scrollHeight of 2000
                            // gives 0.25 * 2000 = 500 pixels.
                            double percentage =  scrollPosition.getFractionOffset() / 100.0;
                            int unscaledPixelOffset = (int)Math.round(scrollHeight * percentage);

                            // Replaces the percentage with this pixel result, tagged with the
                            // current scale factor, and then re-runs this method on the newly
                            // stored position.
                            ArticleScrollPosition newScrollPosition = new ArticleScrollPosition(unscaledPixelOffset, getWebViewClient().getScaleFactor());
                            _contentContext.getCollectionElement().setScrollPosition(newScrollPosition, new NavigationController.ScrollDescriptor(this, false), false);

                            scrollToLastSavedPosition();
                        }
                    }
                });
            }
            else
            {
                int pixelOffset = scrollPosition.getPixelOffset();

                float scaleFactor = scrollPosition.getScaleFactor();

                // Fall back to no scaling when the scale factor is unknown
                if (Float.isNaN(scaleFactor))
                {
                    scaleFactor = 1.0f;
                }

                int oldPixelOffset = pixelOffset;
                // Scales the stored offset back up, truncating: 400 at scale 1.5 scrolls to 600,
                // while a NaN scale leaves it at 400.
                pixelOffset = (int)(scaleFactor * pixelOffset);

                DpsLog.d(DpsLogCategory.WEBVIEW, "scrollTo(%s) scaleFactor=%s, pixelOffset=%s", pixelOffset, scaleFactor, oldPixelOffset);

                // Only the vertical position is restored; the horizontal scroll is set to 0.
                HtmlAssetView.this.scrollTo(0, pixelOffset);
            }
        }
    }

    /**
     * Carries the accept-or-reject decision for the current gesture from one touch event to the
     * next.
     */
    private boolean _forceRejectGesture = false;

    private final LoadPriority.ContentType _contentType;

    /**
     * These fields are filled by the members injector, not by the constructor.
     */
    @Inject ChromeCustomization _chromeCustomization;
    @Inject ThreadUtils _threadUtils;
    @Inject ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;
}
