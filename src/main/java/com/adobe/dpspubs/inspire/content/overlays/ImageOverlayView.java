/*
 * Draws an image overlay's asset bitmap inside the overlay's view. When asset scaling is on,
 * sizing and drawing are left to AssetView. Otherwise the constructor sets up the renderer from
 * the overlay's scaling behavior, justification, declared asset size and bounds size, and
 * onSizeChanged keeps the screen rectangle and renderer window equal to the view size. onDraw
 * adopts any newly posted bitmap, calls updateRects to place the content, paints the overlay
 * background around it and then draws the bitmap. The rectangle and dimension fields are null in
 * asset-scaling mode, so each override checks the flag before touching them.
 */
package com.adobe.dpspubs.inspire.content.overlays;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.adobe.dpspubs.inspire.articlemodel.Asset;
import com.adobe.dpspubs.inspire.articlemodel.Dimension;
import com.adobe.dpspubs.inspire.articlemodel.ImageOverlay;
import com.adobe.dpspubs.inspire.articlemodel.PdfAsset;
import com.adobe.dpspubs.inspire.articlemodel.RasterAsset;
import com.adobe.dpspubs.inspire.articlemodel.ScalingBehavior;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.DynamicContentContext;
import com.adobe.dpspubs.inspire.content.AbstractRenderer;
import com.adobe.dpspubs.inspire.content.AssetView;
import com.adobe.dpspubs.inspire.content.LoadPriority;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.image.RefCountedPdfBitmap;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.PdfUtils;

/**
 * Asset view for an image overlay. Unless asset scaling is used, the view
 * places the rendered bitmap within the overlay bounds itself and paints the
 * overlay background color around it.
 * 
 */
public class ImageOverlayView extends AssetView implements IOverlayView {

	/**
	 * Holds the four strips around the overlay rectangle and their paint, so each draw reuses
	 * these objects instead of allocating new ones.
	 */
	private class Background {

		public final Rect above;
		public final Rect bottom;
		public final Rect left;
		public final Rect right;
		public final Paint paint;

		public Background() {
			above = new Rect();
			bottom = new Rect();
			left = new Rect();
			right = new Rect();
			paint = new Paint();
		}
	}

	private final DynamicContentContext _contentContext;
	private final ImageOverlay _overlay;
	/**
	 * View-sized rectangle at origin 0,0. It starts at the overlay bounds size and is reset on
	 * every size change.
	 */
	private final Rect _screenRect;
	/**
	 * Source rectangle of the content. It starts at the declared asset size and is replaced by a
	 * PDF bitmap's crop box whenever that box is non-empty.
	 */
	private final Rect _cropBox;
	/**
	 * Area the scaled content occupies in the view, computed by updateRects; paintBackgroundColor
	 * fills everything outside it.
	 */
	private final Rect _overlayRect;
	private final Background _background = new Background();
	private final Dimension _overlayDimensions;
	private final Dimension _assetDimensions;
	/**
	 * When true, all rectangle and dimension fields are null and each override defers to
	 * AssetView.
	 */
	private final boolean _useAssetScaling;

	public ImageOverlayView(CollectionContext context,
	        DynamicContentContext contentContext, ImageOverlay overlay,
	        Asset asset, AbstractRenderer renderer, LoadPriority.ContentType contentType,
	        float anchorScale, SignalFactory signalFactory,
	        boolean useAssetScaling) {
		super(context, asset, renderer, contentType, anchorScale, 1.0f,
		        signalFactory);

		if (contentContext == null) {
			throw new IllegalArgumentException("Context is null");
		}
		if (overlay == null) {
			throw new IllegalArgumentException("Overlay is null");
		}

		_contentContext = contentContext;
		_overlay = overlay;
		_useAssetScaling = useAssetScaling;

		if (_useAssetScaling) {
			_screenRect = null;
			_cropBox = null;
			_overlayRect = null;
			_overlayDimensions = null;
			_assetDimensions = null;
			// Renderer configured based on asset, so we leave it as
			// is.

		} else {
			_screenRect = new Rect();
			_cropBox = new Rect();
			_overlayRect = new Rect();
			_screenRect.set(0, 0, _overlay.bounds.width(),
			        _overlay.bounds.height());
			_overlayDimensions = new Dimension(_overlay.bounds.width(),
			        _overlay.bounds.height());

			// Raster assets take their size from the overlay's own asset and require it to be set;
			// other assets use the size of the asset passed to the constructor.
			if (_asset instanceof RasterAsset) {
				if (overlay.asset.size == null) {
					throw new IllegalArgumentException(
					        "pdfAsset size is null");
				}
				_cropBox.set(0, 0, overlay.asset.size.width,
				        overlay.asset.size.height);
				_assetDimensions = new Dimension(overlay.asset.size.width,
				        overlay.asset.size.height);

			} else {
				_cropBox.set(0, 0, _asset.size.width, _asset.size.height);
				_assetDimensions = new Dimension(_asset.size.width,
				        _asset.size.height);
			}

			// Example: overlay 200x100 and asset 400x400 give min(0.5, 0.25) = 0.25, the factor at
			// which the whole asset fits inside the overlay. With NONE the adjuster keeps the
			// value AssetView gave it.
			if (_overlay.scalingBehavior != ScalingBehavior.NONE) {
				_scalingFactorAdjuster = Math.min((float) _overlayDimensions.width
				        / _assetDimensions.width,
				        (float) _overlayDimensions.height
				                / _assetDimensions.height);
			}
			// The renderer lays out the asset's declared size inside an overlay-sized window using
			// the overlay's scaling and justification, rather than the asset's own configuration.
			_renderer.setScalingBehavior(_overlay.scalingBehavior);
			_renderer.setContentDeclaredSize(_assetDimensions);
			_renderer.setWindowSize(_overlayDimensions);
			_renderer.setHorizontalJustification(_overlay.horizontalJustification);
			_renderer.setVerticalJustification(_overlay.verticalJustification);
		}
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// In asset-scaling mode _screenRect is null, so only the base handling may run.
		if (_useAssetScaling) {
			super.onSizeChanged(w, h, oldw, oldh);
			return;
		}

		_screenRect.set(0, 0, w, h);
		// Replaces the overlay-bounds window size set in the constructor with the view's actual
		// size.
		_renderer.setWindowSize(new Dimension(w, h));

		DpsLog.v(DpsLogCategory.PDF,
		        "ImageOverlayView.onSizeChanged(overlay=%b) _screenRect(%d, %d, %d, %d)",
		        true, _screenRect.left, _screenRect.top, _screenRect.right,
		        _screenRect.bottom);
	}

	@Override
	public void onDraw(Canvas c) {
		if (_useAssetScaling) {
			super.onDraw(c);
			return;
		}

		// Adopts a newly posted bitmap, releasing the one it replaces first so that bitmap is not
		// held past this point.
		if (_postedBitmap != null) {
			if (_canvasBitmap != null) {
				_canvasBitmap.release();
				_canvasBitmap = null;
			}
			_canvasBitmap = _postedBitmap;
			_postedBitmap = null;
		}

		Rect canvasDrawTo;

		if (_renderer.isViewportScalable()) {

			// Nothing from the bitmap is drawn when there is none, when it has no draw area, when
			// the view is at its anchor scale, or when the bitmap was rendered for a different
			// scaling factor.
			if (_canvasBitmap == null ||
			        _canvasBitmap.getDrawRect() == null ||
			        _canvasBitmap.getDrawRect().isEmpty() ||
			        _scalingFactor == _anchorScalingFactor ||
			        _canvasBitmap.getScalingFactor() != _scalingFactor) {
				c.drawColor(0);
			} else {
				canvasDrawTo = _canvasBitmap.getDrawRect();

				updateRects(canvasDrawTo);

				// Drawing errors are logged rather than thrown, so one bad bitmap does not abort
				// the draw pass.
				try {
					c.drawBitmap(_canvasBitmap.getBitmap(), null,
					        _canvasBitmapRect, null);
				} catch (Exception e) {
					DpsLog.e(DpsLogCategory.PDF, e);
				}
			}
		} else {
			// With no bitmap yet, the current viewport is used as the draw region so the
			// rectangles are still computed.
			if (_canvasBitmap == null) {
				canvasDrawTo = _currentViewport;
			} else {
				canvasDrawTo = _canvasBitmap.getDrawRect();
			}

			updateRects(canvasDrawTo);

			paintBackgroundColor(c, _overlayRect, _overlay.backgroundColor);

			// With no pixels to show, the canvas is clipped to the bitmap area and filled with the
			// overlay's PDF background color. The clip is not restored afterwards.
			if (_canvasBitmap == null || _canvasBitmap.getBitmap() == null) {

				c.clipRect(_canvasBitmapRect, Region.Op.INTERSECT);

				c.drawColor(_overlay.pdfBackgroundColor);
			} else {

				c.drawBitmap(_canvasBitmap.getBitmap(), null,
				        _canvasBitmapRect, null);
			}

		}

	}

	/**
	 * Splits the canvas outside overlayRect into full-width bands above and below, and side bands
	 * spanning only the overlay's height, so no area is painted twice. Example: on a 300x200
	 * canvas with overlay (50,40,250,160), the bands are above (0,0,300,40), bottom
	 * (0,160,300,200), left (0,40,50,160) and right (250,40,300,160). An empty band, such as the
	 * top band when the overlay touches the top edge, is skipped.
	 */
	private void paintBackgroundColor(Canvas c, Rect overlayRect,
	        int backgroundColor) {
		_background.above.set(0, 0, c.getWidth(), overlayRect.top);
		_background.bottom.set(0, overlayRect.bottom, c.getWidth(),
		        c.getHeight());
		_background.left.set(0, overlayRect.top, overlayRect.left,
		        overlayRect.bottom);
		_background.right.set(overlayRect.right, overlayRect.top,
		        c.getWidth(), overlayRect.bottom);
		_background.paint.setColor(backgroundColor);

		if (!_background.above.isEmpty()) {
			c.drawRect(_background.above, _background.paint);
		}
		if (!_background.left.isEmpty()) {
			c.drawRect(_background.left, _background.paint);
		}
		if (!_background.right.isEmpty()) {
			c.drawRect(_background.right, _background.paint);
		}
		if (!_background.bottom.isEmpty()) {
			c.drawRect(_background.bottom, _background.paint);
		}
	}

	/**
	 * Computes _overlayRect from the view size, crop box, scaling behavior and current scaling
	 * factor. It then sets _canvasBitmapRect from the overlay's top-left corner, pushed right or
	 * down to canvasDrawTo's corner when that rectangle is non-empty.
	 */
	private void updateRects(Rect canvasDrawTo) {
		Rect bc = null;
		// Only a PDF bitmap with pixels can supply a crop box; otherwise the last crop box is
		// kept.
		if ((_canvasBitmap instanceof RefCountedPdfBitmap)
		        && _canvasBitmap.getBitmap() != null) {
			bc = ((RefCountedPdfBitmap) _canvasBitmap).getCropBox();
		}

		if (bc != null && !bc.isEmpty()) {
			_cropBox.set(bc);
		}

		// Calculate overlay rectangle
		Dimension windowSize = new Dimension(_screenRect.width(),
		        _screenRect.height());
		Dimension sourceSize = new Dimension(_cropBox.width(),
		        _cropBox.height());

		_overlayRect.set(PdfUtils.calculateOverlayRect(windowSize, sourceSize,
		        _overlay.scalingBehavior, _scalingFactor,
		        _overlay.verticalJustification, _overlay.horizontalJustification));

		int tx = _overlayRect.left;
		int ty = _overlayRect.top;

		// Now create the transformation bounds to paint on the given
		// canvas
		if (canvasDrawTo != null && !canvasDrawTo.isEmpty()) {
			// Example: overlay left 20 and draw rect left 50 give tx = 50.
			tx = Math.max(tx, canvasDrawTo.left);
			ty = Math.max(ty, canvasDrawTo.top);
		}

		// For a scalable PDF with a bitmap, the destination takes the bitmap's own pixel size, so
		// it is drawn unscaled. In every other case the bitmap is stretched to the overlay
		// rectangle's size.
		if (_asset instanceof PdfAsset && _renderer.isViewportScalable() && _canvasBitmap != null &&
		        _canvasBitmap.getBitmap() != null) {
			_canvasBitmapRect.set(tx, ty, _canvasBitmap.getBitmap().getWidth()
			        + tx, _canvasBitmap.getBitmap().getHeight() + ty);
		} else {
			_canvasBitmapRect.set(tx, ty, _overlayRect.width() + tx,
			        _overlayRect.height() + ty);
		}

		// Snapping applies only when the overlay and asset sizes are equal and the crop box is
		// within 2 pixels of the asset size on each axis.
		if (_overlay.scalingBehavior == ScalingBehavior.ISOMORPHIC) {
			// Snap the overlay box to the screenRect when it is within a few
			// pixels of it.
			if (_overlayDimensions.equals(_assetDimensions) && Math.abs(_assetDimensions.width - _cropBox.width()) < 3 && Math.abs(_assetDimensions.height - _cropBox.height()) < 3) {
				// Example: screen right 500 and bitmap right 498 differ by 2, which is under 3, so
				// the right edge becomes 500. The overlay rectangle then takes the snapped box.
				_canvasBitmapRect.left = (Math.abs(_canvasBitmapRect.left - _screenRect.left) < 3) ? _screenRect.left : _canvasBitmapRect.left;
				_canvasBitmapRect.top = (Math.abs(_canvasBitmapRect.top - _screenRect.top) < 3) ? _screenRect.top : _canvasBitmapRect.top;
				_canvasBitmapRect.right = (Math.abs(_canvasBitmapRect.right - _screenRect.right) < 3) ? _screenRect.right : _canvasBitmapRect.right;
				_canvasBitmapRect.bottom = (Math.abs(_canvasBitmapRect.bottom - _screenRect.bottom) < 3) ? _screenRect.bottom : _canvasBitmapRect.bottom;
				_overlayRect.set(_canvasBitmapRect);
			}
		}

	}

	@Override
	public ImageOverlay getData() {
		return _overlay;
	}

	@Override
	public DynamicContentContext getContentContext() {
		return _contentContext;
	}

}
