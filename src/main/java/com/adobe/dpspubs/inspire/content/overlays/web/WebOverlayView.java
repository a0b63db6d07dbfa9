/*
 * Shows an article's web overlay in a DPS web view and keeps its on-screen size steady while the
 * surrounding content zooms. The constructor copies display options from the WebviewOverlay into
 * inherited fields and builds an analytics tracker and a lifecycle delegate. It then runs
 * postConstructInitialize and anchors the inner view's pivot at its top-left corner.
 * setScalingFactor later scales the inner view by the zoom relative to the anchor. It also shrinks
 * the view's layout size by the same factor, so the drawn size stays at the original layout size.
 */
package com.adobe.dpspubs.inspire.content.overlays.web;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.view.View;

import com.adobe.dpspubs.inspire.analytics.OverlayTracker;
import com.adobe.dpspubs.inspire.articlemodel.Overlay;
import com.adobe.dpspubs.inspire.articlemodel.WebviewOverlay;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.DynamicContentContext;
import com.adobe.dpspubs.inspire.content.IScalableContent;
import com.adobe.dpspubs.inspire.content.delegates.ContentLifecycleDelegateFactory;
import com.adobe.dpspubs.inspire.content.overlays.IOverlayView;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.adobe.dpspubs.inspire.webview.DpsAbstractWebView;
import com.adobe.dpspubs.inspire.webview.IDpsWebViewSetting;

import javax.inject.Inject;

/**
 * Widget for placing web overlay content in an article
 * 
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView extends DpsAbstractWebView implements IScalableContent, IOverlayView {
	@Inject
	ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

	private float _localScalingFactor;
	private final WebviewOverlay _overlay;
	private int _origWidth;
	private int _origHeight;
	
    private final OverlayTracker _tracker;	

	public WebOverlayView(CollectionContext collectionContext, DynamicContentContext contentContext, WebviewOverlay overlay, SignalFactory signalFactory, ThreadUtils threadUtils) {
		super(IDpsWebViewSetting.WebViewType.OVERLAY, collectionContext, contentContext, overlay.id, ((Article) contentContext.getDynamicContent()).isMigrated());

		_overlay = overlay;
		_tracker = new OverlayTracker(overlay, (Article) contentContext.getDynamicContent(), collectionContext.getCollectionElement());

		// These inherited settings are assigned before postConstructInitialize is called further
		// down.
		_uri = _overlay.uri;	
		_scaleContentToFit = _overlay.scaleContentToFit;
		_useTransparentBackground = _overlay.useTransparentBackground;
		_userInteractionEnabled = _overlay.userInteractionEnabled; 
		
		_lifecycleDelegate = _contentLifecycleDelegateFactory.createWebOverlayLifecycleDelegate(this, overlay.autoStart, overlay.autoStartDelay, _collectionContext, _backgroundExecutor, signalFactory, threadUtils);
		
		postConstructInitialize();
		
		if (_overlay.contentDescriptionForAutomation != null) {
			_dpsCordovaWebView.getView().setContentDescription(_overlay.contentDescriptionForAutomation);
		}
		// A top-left pivot makes the setScaleX/setScaleY calls in setScalingFactor grow or shrink
		// the view from its origin, so it stays anchored at its layout position.
		_dpsCordovaWebView.getView().setPivotX(0.0f);
		_dpsCordovaWebView.getView().setPivotY(0.0f);
	}
	
	public WebviewOverlay getArticleOverlay() {
		return _overlay;
	}

	@Override
	public void unloadContent() {
		super.unloadContent();
	}

	@Override
	public Overlay getData() {
		return _overlay;
	}

	@Override
	public DynamicContentContext getContentContext() {
		return _contentContext;
	}

	@Override
	public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect parentViewport, boolean onScaleEnd) {
		float prevScaleFactor = _localScalingFactor;
		// Local factor is current zoom over anchor zoom; anchor 2.0 and current 3.0 give 1.5.
		_localScalingFactor = currentScalingFactor / anchorScalingFactor;

		// Unchanged factors skip all work; on the first call the previous value is the field
		// default 0, so any non-zero factor is applied.
		if (Float.compare(_localScalingFactor, prevScaleFactor) != 0) {
			View webView = _dpsCordovaWebView.getView();
			webView.setScaleX(_localScalingFactor);
			webView.setScaleY(_localScalingFactor);

			if (webView.getLayoutParams() != null) {
				// The original size is captured on the first call that finds layout params and is
				// then reused as the base for every later call. A stored value below 1, such as
				// MATCH_PARENT (-1) or WRAP_CONTENT (-2), is re-read from the current params each
				// time.
				if (_origHeight < 1) {
					_origHeight = webView.getLayoutParams().height;
				}
				if (_origWidth < 1) {
					_origWidth = webView.getLayoutParams().width;
				}
				// Layout size is divided by the factor while the view is scaled by it, so the
				// drawn size equals the original. For example, width 300 at factor 1.5 becomes a
				// layout width of 200, drawn as 300.
				webView.getLayoutParams().height = Math.round(_origHeight / _localScalingFactor);
				webView.getLayoutParams().width = Math.round(_origWidth / _localScalingFactor);
			}
		}
	}

	@Override
	public void setViewportWhenScaled(Rect parentViewport, boolean viewInMotion) {
	}

    public OverlayTracker getTracker() {
        return _tracker;
    }	
}
