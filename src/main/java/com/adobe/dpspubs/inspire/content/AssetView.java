package com.adobe.dpspubs.inspire.content;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.articlemodel.Asset;
import com.adobe.dpspubs.inspire.articlemodel.PdfAsset;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.controller.WindowLocation;
import com.adobe.dpspubs.inspire.content.delegates.ContentLifecycleDelegate;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle.LifecycleState;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle.ReadyState;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.image.RefCountedBitmap;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.BitmapUtils;
import com.adobe.dpspubs.inspire.utils.UiUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.CalledFromWrongThreadException;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

/**
 * View that draws one asset's rendered bitmap, loading and unloading it as the lifecycle delegate
 * reports NEAR, IN_VIEW, FAR, OUTSIDE or EXIT_FAR, and re-rendering only the visible viewport for
 * viewport-scalable renderers.
 */
public class AssetView extends View implements IContent, IScalableContent, OnImmediateScreenChangeListener {
	@Inject
	ThreadUtils _threadUtils;

	@Inject
	MemoryManager _memoryManager;

	@Inject
	BitmapUtils _bitmapUtils;
	
	public static enum ThreadPreference {
		MAIN,
		BACKGROUND
	}

	protected final Rect _currentViewport = new Rect();// Reusable to prevent garbage collection

	protected final CollectionContext _context;
	protected final Asset _asset;
	protected final AbstractRenderer _renderer;
	protected final LoadPriority.ContentType _contentType;

	private final int _memoryEstimate;
	private ListenableFuture<RefCountedBitmap> _future = null;

	protected final ContentLifecycleDelegate _lifecycleDelegate;
	protected RefCountedBitmap _postedBitmap = null;
	protected RefCountedBitmap _canvasBitmap = null;
	protected float _scalingFactor = 1.0f;
	protected float _scalingFactorAdjuster = 1.0f;

	/*
	 * The last anchor scaling factor passed to setScalingFactor(), multiplied by the scaling factor adjuster. This value can be
	 * different than the current scaling factor.
	 */
	protected float _anchorScalingFactor = 1.0f;

	/**
	 * Whether a user scale operation is currently in progress.
	 */
	private boolean _scaleActive = false;

	/**
	 * Whether a bitmap has been rendered for the current lifecycle state.
	 */
	protected boolean _isBitmapRendered = false;

	protected final Rect _canvasBitmapRect = new Rect();
	private boolean _shouldRenderAsset = false;
	private boolean _loadRunnableCompleted = true;
	/**
	 * Runs on the UI thread after a delay; it reads _shouldRenderAsset at run time, so a state
	 * change between posting and running decides whether it loads or unloads.
	 */
	private final Runnable _loadAndUnloadRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				if (_shouldRenderAsset) {
					loadContent(ThreadPreference.BACKGROUND);
				} else {
					cancelAndReset(); // remove any pending bitmaps from UI thread
				}
			} finally {
				// Reset in finally so a throwing load still lets postLoadContent schedule the next
				// delayed run.
				_loadRunnableCompleted = true;
			}
		}
		
	};

	public AssetView(final CollectionContext context, final Asset asset, final AbstractRenderer renderer,
			final LoadPriority.ContentType contentType, final float anchorScale, final float scalingFactorAdjuster,
			final SignalFactory signalFactory) {
		super(context.getActivity());
		// Injection must come before the memory estimate below, which uses _bitmapUtils.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		if (renderer == null) {
			throw new IllegalArgumentException("Renderer is null");
		}
		if (asset == null) {
			throw new IllegalArgumentException("Asset is null");
		}
		if (asset.size == null) {
			throw new IllegalArgumentException("Asset size is null");
		}
		_context = context;
		_asset = asset;
		_renderer = renderer;
		_contentType = contentType;
		_scalingFactorAdjuster = scalingFactorAdjuster;
		// PDF assets are estimated at the anchor scale times the adjuster; all other assets at their native size
		final float finalScaleFactor = _asset instanceof PdfAsset ? anchorScale * _scalingFactorAdjuster : 1.0f;
		_memoryEstimate = _bitmapUtils.getEstimatedBitmapSizeInBytes(
				Math.round(_asset.size.width * finalScaleFactor),
				Math.round(_asset.size.height * finalScaleFactor), Bitmap.Config.ARGB_8888);

		_lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
			@Override
			public void onNear(final int bufferLevel, final WindowLocation windowLocation) {
				super.onNear(bufferLevel, windowLocation);

				_renderer.setLoadPriority(new LoadPriority(contentType, LifecycleState.NEAR, bufferLevel));
				// Each lifecycle callback first removes any pending load/unload run so a stale one
				// cannot undo the new state.
				_threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
				_shouldRenderAsset = true;
				loadContent(ThreadPreference.BACKGROUND);
			}

			@Override
			public void onInView() {
				super.onInView();

				_renderer.setLoadPriority(new LoadPriority(contentType, LifecycleState.IN_VIEW, 0));
				_threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
				_shouldRenderAsset = true;
				loadContent(ThreadPreference.BACKGROUND);
			}

			@Override
			public void onFar(final int bufferLevel, final WindowLocation windowLocation) {
				super.onFar(bufferLevel, windowLocation);

				// Background content stays loaded while FAR; every other type unloads there,
				// matching getMemoryEstimate.
				switch (contentType) {
				case OVERLAY_BACKGROUND:
				case TILE_BACKGROUND:
					_renderer.setLoadPriority(new LoadPriority(contentType, LifecycleState.FAR, bufferLevel));
					_threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
					_shouldRenderAsset = true;
					loadContent(ThreadPreference.BACKGROUND);
					break;
				default:
					_threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
					_shouldRenderAsset = false;
					unloadInternal();
				}
			}

			@Override
			public void onOutside() {
				super.onOutside();
				_threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
				_shouldRenderAsset = false;
				unloadInternal();
			}
			
			@Override
			public void onExitFar() {
				super.onExitFar();
				_threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
				_shouldRenderAsset = false;
				unloadInternal();
			}
		};

		// The view starts blocked from showing until a bitmap makes it ready.
		_lifecycleDelegate.addVisibilityBlocker(this);
	}

	@Override
	public ContentLifecycleDelegate getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	@Override
	public void onImmediateScreenEnter() {
		// Background content renders synchronously on the main thread so it is present the moment
		// the screen shows.
		switch (_contentType) {
		case OVERLAY_BACKGROUND:
		case TILE_BACKGROUND:
			_shouldRenderAsset = true;
			loadContent(ThreadPreference.MAIN);
			break;
		}
	}

	@Override
	public void onImmediateScreenExit() {
	}

	/**
	 * Main thread only. With postImmediate it cancels any render and reruns at once; otherwise it
	 * schedules a 500 ms deferred run, and only when no earlier run is still pending.
	 */
	private synchronized void postLoadContent(final boolean postImmediate) {
		if (!_threadUtils.isMainThread()) {
			throw new CalledFromWrongThreadException("Must call on main thread. Variables not protected");
		}
		if (postImmediate) {
			_isBitmapRendered = false;
			_loadRunnableCompleted = false;
			if (_future != null) {
				_future.cancel(true);
			}
			_threadUtils.postOnUiThread(_loadAndUnloadRunnable, 0, true);
		} else {
			if (_loadRunnableCompleted) {
				_loadRunnableCompleted = false;
				_isBitmapRendered = false;
				_threadUtils.postOnUiThread(_loadAndUnloadRunnable, 500, true);
			}
		}
	}

	private synchronized void loadContent(final ThreadPreference thread) {
		if (!_threadUtils.isMainThread()) {
			throw new CalledFromWrongThreadException("Must be called on main/ui thread");
		}
		// If already rendered for this lifecycle state, skip the render step.
		if (_isBitmapRendered) {
			return;
		}

		// Viewport-scalable renderers only load when scaled away from the anchor while in view
		if (_renderer.isViewportScalable() && (_scalingFactor == _anchorScalingFactor
				|| _lifecycleDelegate.getLifecycleState() != LifecycleState.IN_VIEW)) {
			return;
		}

		if (thread == ThreadPreference.MAIN) {
			// ///////////////////
			// MAIN UI THREAD
			DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.loadContent render()", SystemClock.uptimeMillis(), hashCode());

			// Cancel any pending render
			if (_future != null) {
				_future.cancel(true);
			}

			try {
				DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Rendering on ui thread: %s : %d : %s  : %s", getClass()
						.getSimpleName(), hashCode(), _contentType, _asset.uri);

				// A blocking render; a failure releases everything through cancelAndReset so no
				// partial bitmap stays posted.
				postBitmap(_renderer.render());
			} catch (InterruptedException e) {
				DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Interrupted while synchronously displaying poster!");
				cancelAndReset();
			} catch (ExecutionException e) {
				DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Exception thrown while synchronously displaying poster!");
				cancelAndReset();
			} catch (OutOfMemoryError e) {
				DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s", thread,
						_lifecycleDelegate.getLifecycleState(), _asset.uri);
				cancelAndReset();
				// The memory manager is told after resources are released so it sees the freed
				// state.
				_memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
			}
		} else if (_future == null) {
			// BACKGROUND THREAD
			if (_lifecycleDelegate.getLifecycleState() == LifecycleState.OUTSIDE) {
				return;
			}

			// Check view lifecycle state before submitting render job; once submitted, the renderer handles cancellation.
			DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.loadContent renderAsync() %s", SystemClock.uptimeMillis(),
					hashCode(), _asset.uri);

			_future = _renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
				@Override
				public void onFailure(final Throwable t) {
					if (t instanceof OutOfMemoryError) {
						DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s",
								thread, _lifecycleDelegate.getLifecycleState(), _asset.uri);
						_memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
					} else if (!(t instanceof CancellationException)) {
						DpsLog.w(DpsLogCategory.ARTICLE_VIEW, t, "Failed to render Asset, lifecycle state: %s, Asset: %s",
								_lifecycleDelegate.getLifecycleState(), _asset.uri);
					}
					// Cleared under the view's lock because this callback may run off the main
					// thread.
					synchronized (AssetView.this) {
						_future = null;
					}
				}

				@Override
				public void onSuccess(final RefCountedBitmap bitmap) {
					// postBitmap requires the main thread, so background results are posted to it.
					if (_threadUtils.isMainThread()) {
						postBitmap(bitmap);
					} else {
						_threadUtils.postOnUiThread(new Runnable() {
							@Override
							public void run() {
								postBitmap(bitmap);
							}
						}, 0, false);
					}
				}
			});
		}
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public boolean setLayerType(final int layerType) {
		return false;
	}

	@Override
	public int getMemoryEstimate(final LifecycleState state) {
		// Viewport content costs nothing when NEAR and other content nothing when FAR, mirroring
		// which lifecycle callbacks load a bitmap.
		int memEstimate = 0;
		switch (state) {
		case IN_VIEW:
			memEstimate = _memoryEstimate;
			break;
		case NEAR:
			switch (_contentType) {
			case TILE_VIEWPORT:
			case OVERLAY_VIEWPORT:
				memEstimate = 0;
				break;
			default:
				memEstimate = _memoryEstimate;
			}
			break;
		case FAR:
			switch (_contentType) {
			case TILE_BACKGROUND:
			case OVERLAY_BACKGROUND:
				memEstimate = _memoryEstimate;
				break;
			default:
				memEstimate = 0;
			}
			break;
		case OUTSIDE:
		case EXIT_FAR:
			memEstimate = 0;
			break;
		default:
			// A new LifecycleState value must be added here or this throws.
			throw new IllegalArgumentException("Unhandled state: " + state);
		}

		return memEstimate;
	}

	@Override
	public void setScalingFactor(final float anchorScalingFactor, final float currentScalingFactor, final Rect viewport,
			final boolean isScalingComplete) {
		/**
		 * The anchor scaling factor is always set, even if it is not changing, multiplied by the scaling factor adjuster.
		 */
		final float adjustedScalingFactor = currentScalingFactor * _scalingFactorAdjuster;
		// Stored before the scalable check so loadContent compares against the latest anchor even
		// for non-scalable renderers.
		_anchorScalingFactor = anchorScalingFactor * _scalingFactorAdjuster;
		_scaleActive = !isScalingComplete;
		if (_renderer.isViewportScalable()) {
			// Only scalable renderers reject a non-positive factor; the other branch stores it
			// unchecked.
			if (adjustedScalingFactor <= 0.0f) {
				throw new IllegalArgumentException("Scaling factor must be greater than 0");
			}
			if (adjustedScalingFactor != _scalingFactor) {
				_scalingFactor = adjustedScalingFactor;
				_renderer.setScalingFactor(_anchorScalingFactor, _scalingFactor);
			}
			if (!_currentViewport.equals(viewport)) {
				if (viewport != null) {
					_currentViewport.set(viewport);
				} else {
					_currentViewport.setEmpty();
				}

				// Update the renderer to use the current viewport
				_renderer.setViewport(viewport);
			}

			if (isScalingComplete) {
				/**
				 * Cancel pending futures that have no chance of being used at the new zoom level
				 */
				cancelAndReset();

				/**
				 * Back at the anchor scale there is nothing to render at a different scale, so only block the view.
				 */
				if (_scalingFactor == _anchorScalingFactor) {
					// Returning to the anchor scale hides this view until a fresh bitmap is
					// posted, since the non-viewport rendering covers the asset.
					_lifecycleDelegate.addVisibilityBlocker(this);
				}
				// If the rect is in the view bounds, then render. Rendering will be triggered asynchronously
				else if (isRelativeRectInViewBounds(viewport)) {
					if (_lifecycleDelegate.getLifecycleState() == LifecycleState.IN_VIEW) {
						// Immediate post: the scale just finished, so there is no reason to wait
						// out the 500 ms delay.
						postLoadContent(true);
					}
				}
			}
		} else {
			_scalingFactor = adjustedScalingFactor;
			_renderer.setScalingFactor(_anchorScalingFactor, _anchorScalingFactor);
		}
	}

	@Override
	public synchronized void setViewportWhenScaled(final Rect viewport, final boolean isScalingInProgress) {
		if (_renderer.isViewportScalable()) {
			/**
			 * Set the viewport when it changed, or always once the view is no longer in motion.
			 */
			if (!_currentViewport.equals(viewport) || !isScalingInProgress) {
				if (viewport != null) {
					_currentViewport.set(viewport);
				} else {
					_currentViewport.setEmpty();
				}
				// Short circuit if pending render
				if (_future == null) {
					_renderer.setViewport(viewport);

					/**
					 * Only fire render when we are not in the act of scaling and the viewport is in view; otherwise cancel the
					 * current render.
					 */
					if (!_scaleActive && _lifecycleDelegate.getLifecycleState() == LifecycleState.IN_VIEW
							&& isRelativeRectInViewBounds(viewport)) {
						// During scrolling the deferred 500 ms post coalesces repeated viewport
						// changes into one render.
						postLoadContent(!isScalingInProgress);
					} else {
						cancelAndReset();
					}
				}
			}
		}
	}

	/**
	 * Posts a rendered bitmap to be drawn; must be called on the main thread.
	 * 
	 * @param bitmap the rendered bitmap, may be null
	 */
	protected synchronized void postBitmap(final RefCountedBitmap bitmap) {
		if (!_threadUtils.isMainThread()) {
			throw new CalledFromWrongThreadException("Call this from the main thread");
		}
		DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.postBitmap", SystemClock.uptimeMillis(), hashCode());

		// Any result arriving here ends the current render, so a new async render may start.
		_future = null;
		if (!_shouldRenderAsset) {
			// Rendering was withdrawn while the job ran; the bitmap is released at once so its
			// reference is not leaked.
			if (bitmap != null) {
				bitmap.release();
			}
		} else {
			_isBitmapRendered = true;
			// Prefer not re-rendering
			if (_postedBitmap == bitmap) {
				setReadyState(ReadyState.FULL);
			} else {
				if (bitmap != null) {
					// A previously posted bitmap that was never drawn is replaced
					if (_postedBitmap != null) {
						_postedBitmap.release();
						_postedBitmap = null;
					}
					_postedBitmap = bitmap;
					setReadyState(ReadyState.FULL);
					UiUtils.postInvalidateWithCompatibility(this);
					final boolean renderViewportNull = _renderer.getViewport() == null || _renderer.getViewport().isEmpty();
					final boolean currentViewportNull = _currentViewport == null || _currentViewport.isEmpty();

					/**
					 * If the view is scalable and the rendered bitmap's viewport differs from the current viewport, restart the
					 * render cycle with the current viewport.
					 */
					if (_renderer.isViewportScalable() && !renderViewportNull && !currentViewportNull
							&& !equalRectWithinThreshold(_currentViewport, bitmap.getViewport())) {
						_renderer.setViewport(_currentViewport);
						postLoadContent(false);
					}
				}
			}
		}
	}

	protected boolean isRelativeRectInViewBounds(final Rect rect) {
		// Rect is relative to this view; it must be non-empty and overlap 0..width by 0..height.
		return rect != null && !rect.isEmpty() && rect.right > 0 && rect.bottom > 0 && rect.left < getWidth()
				&& rect.top < getHeight();
	}

	/**
	 * Releases all bitmaps and cancels both the future and the renderer, returning to NONE ready
	 * state so the view is blocked again.
	 */
	private synchronized void cancelAndReset() {
		_isBitmapRendered = false;
		setReadyState(ReadyState.NONE);
		if (_future != null) {
			_future.cancel(true);
			_future = null;
		}

		_renderer.cancel();
		if (_postedBitmap != null) {
			_postedBitmap.release();
			_postedBitmap = null;
		}

		if (_canvasBitmap != null) {
			_canvasBitmap.release();
			_canvasBitmap = null;

			// This does not need to be null or empty. It simply needs to be redrawn
			setBackgroundColor(0);
			if (getVisibility() == View.VISIBLE) {
				setVisibility(View.INVISIBLE);
				setVisibility(View.VISIBLE);// Invalidate/redraw

			}
		}
	}

	private void unloadInternal() {
		cancelAndReset();
		// Renderer unload follows cancel so no render is running when its resources are dropped.
		_renderer.unload();
	}

	private void setReadyState(final ReadyState readyState) {
		_lifecycleDelegate.setReadyState(readyState);

		// If we have a bitmap, stop blocking
		if (readyState == ReadyState.FULL) {
			// Only a full bitmap lifts the visibility block; any other ready state re-adds it.
			_lifecycleDelegate.removeVisibilityBlocker(this);
		} else {
			_lifecycleDelegate.addVisibilityBlocker(this);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " - " + _asset.uri;
	}

	private boolean equalRectWithinThreshold(final Rect rect1, final Rect rect2) {
		// Rects are considered equal if every edge and dimension differs by less than 3 pixels
		return Math.abs(rect1.left - rect2.left) < 3 && Math.abs(rect1.top - rect2.top) < 3
				&& Math.abs(rect1.width() - rect2.width()) < 3 && Math.abs(rect1.height() - rect2.height()) < 3;
	}

	@Override
	public void onDraw(final Canvas canvas) {

		/**
		 * Only move the posted bitmap to the canvas bitmap when a draw takes place.
		 */
		if (_postedBitmap != null) {
			// The canvas bitmap is owned by onDraw; the previous one is released once a newer
			// posted bitmap replaces it.
			if (_canvasBitmap != null) {
				_canvasBitmap.release();
				_canvasBitmap = null;
			}

			_canvasBitmap = _postedBitmap;
			_postedBitmap = null;
		}

		// The bitmap has been loaded, so let's draw it
		if (_canvasBitmap != null && _canvasBitmap.getBitmap() != null) {
			// If the viewport is scalable then we draw the viewport section, but only when the bitmap's
			// scaling factor matches the current one.
			if (_renderer.isViewportScalable()) {
				if (_canvasBitmap.getDrawRect() == null) {
					DpsLog.e(DpsLogCategory.ARTICLE_VIEW,
							"If the viewport is scalable, then the draw rect must not be null - asset: %s", _asset.uri);
				} else if (_canvasBitmap.getScalingFactor() == _scalingFactor) {
					try {
						canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmap.getDrawRect(), null);
						DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "AssetView.onDraw() - viewport: %s - asset: %s",
								_canvasBitmap.getDrawRect(), _asset.uri);
					} catch (Exception e) {
						// Drawing may fail if the bitmap was released in the meantime; log and skip the draw.
						DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e);
					}
				} else {
					// We need to eventually hide the bitmap to clear the screen.
					canvas.drawColor(Color.TRANSPARENT);
					DpsLog.v(DpsLogCategory.ARTICLE_VIEW,
							"AssetView.onDraw() - scaling factor mismatch, clearing viewport canvas - asset: %s",
							_asset.uri);
				}
			} else {
				// Fit the entire bitmap to the View
				final int w = getWidth();
				final int h = getHeight();
				_canvasBitmapRect.set(0, 0, w, h);
				canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
				DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "AssetView.onDraw() - draw to view dimensions: %s - asset: %s",
						_canvasBitmapRect, _asset.uri);
			}
		} else {
			// We need to eventually hide the bitmap to clear the screen.
			canvas.drawColor(Color.TRANSPARENT);
			DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "AssetView.onDraw() - null bitmap, clearing canvas - asset: %s",
					_asset.uri);
		}
	}
}
