/*
 * Shows an image overlay as a pannable and, when a scale range exists, zoomable view. The asset's
 * content view is placed at full asset size inside a ScrollView2D. For a raster asset this is one
 * AssetView; for a PDF it is a CrossfadeView over a full render and a viewport render. The
 * constructor derives the scale limits and initial scroll offset from the overlay bounds and
 * initial viewport. Interaction starts disabled with the content hidden. A single tap on hidden
 * content enables it. A double tap on visible content, or loss of focus, disables it again and
 * returns to the initial scale and position. Lifecycle events are forwarded to the content view.
 */
package com.adobe.dpspubs.inspire.content.overlays;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.articlemodel.ImagePanOverlay;
import com.adobe.dpspubs.inspire.articlemodel.Overlay;
import com.adobe.dpspubs.inspire.articlemodel.PdfAsset;
import com.adobe.dpspubs.inspire.articlemodel.RasterAsset;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.DynamicContentContext;
import com.adobe.dpspubs.inspire.collectionview.controller.WindowLocation;
import com.adobe.dpspubs.inspire.content.AssetView;
import com.adobe.dpspubs.inspire.content.CrossfadeView;
import com.adobe.dpspubs.inspire.content.IContent;
import com.adobe.dpspubs.inspire.content.LoadPriority;
import com.adobe.dpspubs.inspire.content.RendererFactory;
import com.adobe.dpspubs.inspire.content.ScrollView2D;
import com.adobe.dpspubs.inspire.content.delegates.ContentLifecycleDelegate;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.factories.ViewFactory;

import javax.inject.Inject;

public class ImagePanOverlayView implements IOverlayView {

	/**
	 * Set by the injection call in the constructor; package-private so the injection binding can
	 * assign it.
	 */
	@Inject
	ViewFactory _viewFactory;

	@Inject
	RendererFactory _rendererFactory;

	private final DynamicContentContext _contentContext;
	private final ImagePanOverlay _overlay;
	private final IContent _contentView;
	private final ScrollView2D _scrollView;
	private final ContentLifecycleDelegate _lifecycleDelegate;
	/**
	 * True only when the scale range is non-empty; reapplied each time interaction is enabled.
	 */
	private final boolean _scalingEnabled;
	/**
	 * Scroll offset restored every time the overlay is disabled.
	 */
	private final int _initialScrollX;
	private final int _initialScrollY;

	public ImagePanOverlayView(CollectionContext collectionContext,
	        DynamicContentContext context, ImagePanOverlay overlay,
	        float anchorScale, SignalFactory signalFactory) {
		if (collectionContext == null || context == null || overlay == null) {
			throw new IllegalArgumentException(
			        "context and overlay must not be null");
		}

		// Must run before the factories below are read, since both are null until injected.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_contentContext = context;
		_overlay = overlay;

		Rect initialViewport = _overlay.initialViewport;
		if (initialViewport == null) {
			// full image
			initialViewport = new Rect(0, 0, _overlay.asset.size.width,
			        _overlay.asset.size.height);
		}

		// Raster assets get a single view; PDF assets get a crossfade
		// between a full render and a viewport render.
		if (_overlay.asset instanceof RasterAsset) {
			_contentView = new AssetView(collectionContext, _overlay.asset,
			        _rendererFactory.rendererForAsset(_overlay.asset),
			        LoadPriority.ContentType.OVERLAY, anchorScale, 1.0f, signalFactory);
		} else if (_overlay.asset instanceof PdfAsset) {
			AssetView foreground = new AssetView(collectionContext,
			        _overlay.asset,
			        _rendererFactory.rendererForAsset(_overlay.asset),
			        LoadPriority.ContentType.OVERLAY, anchorScale, 1.0f, signalFactory);
			// Same asset and anchor scale as the foreground, but loaded under the OVERLAY_VIEWPORT
			// content type with a PDF-specific renderer.
			AssetView viewport = new AssetView(collectionContext,
			        _overlay.asset,
			        _rendererFactory.rendererForPdfAsset(
			                (PdfAsset) _overlay.asset, true, null),
			        LoadPriority.ContentType.OVERLAY_VIEWPORT, anchorScale, 1.0f,
			        signalFactory);
			_contentView = new CrossfadeView(collectionContext.getActivity(),
			        LoadPriority.ContentType.OVERLAY, null, foreground, viewport,
			        signalFactory, 200);
		} else {
			// Other asset types are rejected, so _contentView is always set past this point.
			throw new IllegalArgumentException("Unhandled asset type "
			        + _overlay.asset);
		}
		// Forwards in-view, near, far, outside and exit-far events to the content view after the
		// base handling. Focus is not forwarded, unfocus disables interaction, and readiness is
		// always reported as FULL.
		_lifecycleDelegate = new OverlayLifecycleDelegate(this, null,
		        signalFactory) {
			public void onInView() {
				super.onInView();
				_contentView.getLifecycleDelegate().onInView();
			}

			public void onNear(int subPriority, WindowLocation location) {
				super.onNear(subPriority, location);
				_contentView.getLifecycleDelegate().onNear(subPriority, location);
			}

			public void onFar(int subPriority, WindowLocation location) {
				super.onFar(subPriority, location);
				_contentView.getLifecycleDelegate().onFar(subPriority, location);
			}

			public void onOutside() {
				super.onOutside();
				_contentView.getLifecycleDelegate().onOutside();
			}

			public void onExitFar() {
				super.onExitFar();
				_contentView.getLifecycleDelegate().onExitFar();
			}

			public void onFocus() {
				super.onFocus();
			}

			public void onUnfocus() {
				super.onUnfocus();
				setOverlayEnabled(false);
			}

			@Override
			public IContentLifecycle.ReadyState getReadyState() {
				return IContentLifecycle.ReadyState.FULL;
			}
		};

		_scrollView = _viewFactory.createScrollView(collectionContext
		        .getActivity());
		_scrollView
		        .setContentDescription(_overlay.contentDescriptionForAutomation);
		final float boundsWidth = _overlay.bounds.width();
		final float boundsHeight = _overlay.bounds.height();
		// Number of bounds-sized chunks along each axis of the content
		float widthChunks = _overlay.asset.size.width / boundsWidth;
		float heightChunks = _overlay.asset.size.height / boundsHeight;
		// Example: bounds 400x300 and asset 1200x600 give 3 width chunks and 2 height chunks.
		_scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE,
		        _overlay.bounds.width(), widthChunks,
		        _overlay.bounds.height(), heightChunks, false);
		// The minimum scale makes the content just cover the bounds, capped
		// at 1x; the maximum scale is 1x.
		float maxScale = 1.0f;
		// Example: bounds 400x300 and asset 1200x600 give 0.333 and 0.5. The larger, 0.5, shrinks
		// the content to 600x300, which still covers the bounds. An asset smaller than the bounds
		// pushes both ratios above 1, so minScale becomes 1, equal to maxScale, and scaling is
		// disabled.
		float minScaleByWidth = boundsWidth / _overlay.asset.size.width;
		float minScaleByHeight = boundsHeight / _overlay.asset.size.height;
		float minScale = Math.min(Math.max(minScaleByWidth, minScaleByHeight), maxScale);
		// Uses the larger bounds-to-viewport ratio so the viewport fills the bounds, then clamps
		// it into [minScale, maxScale]. Example: an 800x600 viewport in 400x300 bounds gives 0.5.
		float initialScale = Math.max(boundsWidth / initialViewport.width(), boundsHeight / initialViewport.height());
		initialScale = Math.min(Math.max(initialScale, minScale), maxScale);
		// The content keeps the full asset size; zooming is applied by the scroll view.
		_scrollView.addView(_contentView.getView(), 0,
		        new RelativeLayout.LayoutParams(_overlay.asset.size.width,
		                _overlay.asset.size.height));
		// Scaling is only enabled when there is a scale range
		_scalingEnabled = minScale != maxScale;
		_scrollView.setScalingEnabled(_scalingEnabled);
		_scrollView.setScalingLimits(minScale, maxScale, initialScale,
		        true);
		_scrollView.setDoubletapEnabled(false);

		// Set the initial offset of the overlay
		final float scale = initialScale;
		// Adds to the viewport's top-left corner the anchor's share of the bounds' growth at the
		// initial scale; at scale 1 the offset is the corner itself. Example: left 100, anchor x
		// 0.5, width 400 and scale 0.5 give 100 + 0.5*400*(-0.5) = 0. The int cast truncates
		// toward zero.
		_initialScrollX = (int) (initialViewport.left + _overlay.anchorPoint.x * boundsWidth * (scale - 1));
		_initialScrollY = (int) (initialViewport.top + _overlay.anchorPoint.y * boundsHeight * (scale - 1));

		_scrollView.setVerticalScrollBarEnabled(false);
		_scrollView.setHorizontalScrollBarEnabled(false);

		_scrollView
		        .setGestureListener(new ScrollView2D.ScrollView2DGestureListener() {

			        // Consumes the tap only when it enables hidden content; otherwise the tap is
			        // left unconsumed.
			        @Override
			        public boolean onSingleTapConfirmed(MotionEvent e) {
				        boolean consumed = true;
				        if (_scrollView.getContentView().getVisibility() == View.INVISIBLE) {
					        setOverlayEnabled(true);
				        } else {
					        consumed = false;
				        }

				        return consumed;
			        }

			        @Override
			        public boolean onDoubleTap(MotionEvent e) {
				        boolean consumed = false;
				        if (_scrollView.getContentView().getVisibility() == View.VISIBLE) {
					        setOverlayEnabled(false);
					        consumed = true;
				        }
				        return consumed;
			        }

		        });

		// Start disabled, at the initial position and scale
		setOverlayEnabled(false);
	}

	/**
	 * Enabling shows the content and allows scrolling, with scaling allowed only if a range
	 * exists. Disabling hides the content, locks scrolling and scaling, resets the scale, and ends
	 * any animation before jumping, without animating, to the stored initial offset.
	 */
	private void setOverlayEnabled(boolean enable) {
		if (enable) {
			_scrollView.getContentView().setVisibility(View.VISIBLE);
			_scrollView.setScrollingEnabled(true);
			_scrollView.setScalingEnabled(_scalingEnabled);
		} else {
			_scrollView.getContentView().setVisibility(View.INVISIBLE);
			_scrollView.setScrollingEnabled(false);
			_scrollView.setScalingEnabled(false);
			_scrollView.setScaleToDefault();
			_scrollView.finishAnimation();
			_scrollView.scrollToScaledPosition(_initialScrollX, _initialScrollY, false, true);
		}

	}

	@Override
	public View getView() {
		return _scrollView;
	}

	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	@Override
	public boolean setLayerType(int layerType) {
		return _contentView.setLayerType(layerType);
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState minimumState) {
		return _contentView.getMemoryEstimate(minimumState);
	}

	@Override
	public Overlay getData() {
		return _overlay;
	}

	@Override
	public DynamicContentContext getContentContext() {
		return _contentContext;
	}

}
