/*
 * Gathers what a web view needs from its host. The activity and a settings object are fixed at
 * construction, while listeners, content and a callback arrive later through config. Getters
 * backed by the settings read the IDpsWebViewSetting on every call. The config-backed getters and
 * forwarders tolerate a missing object: until config has run, they return false or null, or do
 * nothing. Calling config again replaces all five values at once.
 */
package com.adobe.dpspubs.inspire.webview;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.adobe.dpspubs.inspire.articlemodel.Overlay;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.DynamicContentContext;
import com.adobe.dpspubs.inspire.collectionview.gesture.HasOnDoubleTapListener;
import com.adobe.dpspubs.inspire.collectionview.gesture.HasOnGestureListener;
import com.adobe.dpspubs.inspire.collectionview.gesture.OnGestureListener;
import com.adobe.dpspubs.inspire.collectionview.gesture.VisibilityOverrider;
import com.adobe.dpspubs.inspire.content.IContent;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle;
import com.adobe.dpspubs.inspire.content.overlays.IOverlayView;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.utils.DpsActivity;

public class DpsWebViewContext {

    private final DpsActivity _dpsActivity;
    private final IDpsWebViewSetting _dpsWebViewSetting;

    /**
     * These five stay null until config runs, and every reader below checks for null first.
     */
    private VisibilityOverrider _visibilityOverrider = null;
    private HasOnGestureListener _hasOnGestureListener = null;
    private HasOnDoubleTapListener _hasOnDoubleTapListener = null;
    private IContent _content = null;
    private IDpsWebViewCallback _dpsWebViewCallback = null;

    public DpsWebViewContext(DpsActivity dpsActivity, IDpsWebViewSetting dpsWebViewSetting) {
        _dpsActivity = dpsActivity;
        _dpsWebViewSetting = dpsWebViewSetting;
    }

    /**
     * Overwrites all five fields together, so passing null for one of them clears it.
     */
    public void config(VisibilityOverrider visibilityOverrider, HasOnGestureListener hasOnGestureListener, HasOnDoubleTapListener hasOnDoubleTapListener, IContent content, IDpsWebViewCallback webViewCallback) {
        _visibilityOverrider = visibilityOverrider;
        _hasOnGestureListener = hasOnGestureListener;
        _hasOnDoubleTapListener = hasOnDoubleTapListener;
        _content = content;
        _dpsWebViewCallback = webViewCallback;
    }


    // Getters

    public DpsActivity getDpsActivity() {
        return _dpsActivity;
    }

    public CollectionContext getCollectionContext() {
        // Nothing is cached here; each call asks the setting again.
        return _dpsWebViewSetting.getCollectionContext();
    }

    public ContentElement getContentElement() {
        return _dpsWebViewSetting.getContentElement();
    }

    public String getWebViewId() {
        return _dpsWebViewSetting.getWebViewId();
    }

    public IDpsWebViewSetting.WebViewType getWebViewType() {
        return _dpsWebViewSetting.getWebViewType();
    }

    public boolean isMigrated() {
        return _dpsWebViewSetting.isMigrated();
    }

    public boolean scaleContentToFit() {
        return _dpsWebViewSetting.scaleContentToFit();
    }

    public boolean useTransparentBackground() {
        return _dpsWebViewSetting.useTransparentBackground();
    }

    public boolean userInteractionEnabled() {
        return _dpsWebViewSetting.userInteractionEnabled();
    }

    public boolean actingVisible() {
        // Without an overrider, the view is treated as not acting visible.
        return _visibilityOverrider != null ? _visibilityOverrider.actingVisible() : false;
    }

    public OnGestureListener getOnGestureListener() {
        return _hasOnGestureListener != null ? _hasOnGestureListener.getOnGestureListener() : null;
    }

    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _hasOnDoubleTapListener != null ? _hasOnDoubleTapListener.getOnDoubleTapListener() : null;
    }

    /**
     * Null when no content has been configured.
     */
    public IContentLifecycle getLifecycleDelegate() {
        return _content != null ? _content.getLifecycleDelegate() : null;
    }

    public  Overlay getData() {
        // Only overlay content carries data; any other content, or none, gives null.
        return (_content instanceof IOverlayView) ? ((IOverlayView) _content).getData() : null;
    }

    public DynamicContentContext getContentContext() {
        return _dpsWebViewSetting.getContentContext();
    }

    public boolean rejectOnTouchEvent(MotionEvent ev) {
        // With no callback, no touch event is rejected.
        return (_dpsWebViewCallback != null) ? _dpsWebViewCallback.rejectOnTouchEvent(ev) : false;
    }

    /**
     * Does nothing when config has not supplied a callback.
     */
    public void onPageFinished() {
        if (_dpsWebViewCallback != null) {
            _dpsWebViewCallback.onPageFinished();
        }
    }

    /**
     * Forwards the new and previous scroll positions unchanged, and drops them when there is no
     * callback.
     */
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (_dpsWebViewCallback != null) {
            _dpsWebViewCallback.onScrollChanged(l, t, oldl, oldt);
        }
    }
}
