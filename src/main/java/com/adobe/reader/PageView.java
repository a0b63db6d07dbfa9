/*
 * Renders one region of one PDF page into a pooled bitmap and hands it to the owning
 * TetraPdfDocument through onPageBitmapReady. Every public entry point posts its work to the
 * document's worker thread, where a synchronized internal method does it. openDocument creates an
 * ARDocLoaderManager, whose standardDocLoaded callback stores the managers, reads the native zoom
 * limits, fits the rectangles and sets the initial view. requestCanvasRedraw then calls blit until
 * the tiles paint completely. _isBitmapReady acts as the gate between requests: getPageBitmap is
 * accepted only after the previous bitmap was delivered or cancelled.
 */
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;

import com.adobe.dpspubs.inspire.articlemodel.Dimension;
import com.adobe.dpspubs.inspire.articlemodel.ScalingBehavior;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.image.BitmapPool;
import com.adobe.dpspubs.inspire.image.RefCountedBitmap;
import com.adobe.dpspubs.inspire.pdf.PdfPageBitmapRequest;
import com.adobe.dpspubs.inspire.pdf.TetraPdfDocument;
import com.adobe.dpspubs.inspire.utils.PdfUtils;

public class PageView implements ARDocViewHandler {
    /**
     * Compared with the viewMode argument of requestCanvasRedraw; redraws for any other mode are
     * ignored.
     */
    private static final int SINGLE_PAGE = 2;
    /**
     * paintCanvas returns this value once every tile of the requested region has been drawn; any
     * other value means blit must wait for a later redraw.
     */
    private static final int PAINT_STATE_COMPLETE = 2;
    private ARDocLoaderManager _docLoaderManager = null;
    private ARDocViewManager _docViewManager = null;
    private PARCanvas _parCanvas = new PARCanvas();
    private final TetraPdfDocument _pdfDoc;
    private Rect _srcRect = new Rect();
    private Rect _destRect = new Rect();
    private Rect _cropBox = null;
    /**
     * Set by cancel and cleared by each new open or bitmap request; while true, standardDocLoaded
     * and requestCanvasRedraw do nothing.
     */
    private boolean _isCancelled = false;
    /**
     * False while a request is in flight and true once its bitmap is delivered or the request is
     * cancelled; close resets it to false.
     */
    private boolean _isBitmapReady = false;
    private boolean _docOpened = false;
    private int _numPages = 0;
    private int _currPageNum = 0;
    private double _minNativeZoomLevel = 1.0;
    private double _maxNativeZoomLevel = 1.0;
    private double _currZoomLevel = 1.0;
    private Dimension _anchorWindowSize = new Dimension(); // scaled by anchor zoom level
    private PdfPageBitmapRequest _request = null;
    /**
     * Backing bitmap of _canvas, taken from the shared pool and reused across requests while
     * _destRect keeps the same size.
     */
    private RefCountedBitmap _refBitmap = null;
    private Canvas _canvas = null;
    private final BitmapPool _bitmapPool;

    public PageView(TetraPdfDocument pdfDoc)
    {
        _pdfDoc = pdfDoc;
        _bitmapPool = ARApp._bitmapPool;
    }

    public void openDocument(final PdfPageBitmapRequest request)
    {
        // Runs on the worker thread, so the caller returns at once and the result arrives later
        // through onPageBitmapReady.
        _pdfDoc.postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                openDocumentInternal(request);
            }
        });
    }

    private synchronized void openDocumentInternal(PdfPageBitmapRequest request)
    {
        // _docOpened only becomes true in standardDocLoaded, so this guard skips the reload only
        // after the loader has finished.
        if (!_docOpened)
        {
            DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d ENTER PageView.openDocumentInternal: %s %d",
                SystemClock.uptimeMillis(), hashCode(), request.filePath, request.pageNum);

            _request = request;
            _isCancelled = false;
            _isBitmapReady = false;
            _currZoomLevel = _request.zoomLevel;
            _currPageNum = _request.pageNum;
            _srcRect.set(_request.srcRect);
            // The viewport stays at this declared size until adjustRectsAndZoomLevel replaces it
            // with one based on the page's crop box.
            _anchorWindowSize = PdfUtils.calScaledSize(_request.declaredSize, _request.anchorZoomLevel);

            try
            {
                ARLastViewedPosition initPos = new ARLastViewedPosition();
                initPos.mPageNum = _currPageNum;
                initPos.mZoomLevel = _currZoomLevel;

                // Loading continues asynchronously and ends in standardDocLoaded, which receives
                // initPos so the first view opens at the requested page and zoom.
                _docLoaderManager = new ARDocLoaderManager(this, _request.filePath, initPos, false);
            } catch (Exception e) {
                // A loader that fails to construct reports status 2 with no bitmap for the
                // requested page.
                if (_pdfDoc != null)
                    _pdfDoc.onPageBitmapReady(2, _currPageNum, null,  null);
            }

            DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d LEAVE PageView.openDocumentInternal", SystemClock.uptimeMillis(), hashCode());
        }
    }

    public void getPageBitmap(final PdfPageBitmapRequest request)
    {
        _pdfDoc.postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                getPageBitmapInternal(request);
            }
        });
    }

    private synchronized void getPageBitmapInternal(PdfPageBitmapRequest request)
    {
        // The exception is thrown on the worker thread inside the posted runnable, not back to the
        // caller of getPageBitmap.
        if (!_docOpened) {
            throw new IllegalStateException("PDF Document is not opened.");
        } else if (!_isBitmapReady) {
            // The new request is dropped, not queued; the caller must wait for the previous bitmap
            // or cancel first.
            DpsLog.e(DpsLogCategory.PDF, "Prior getPageBitmap hasn't returned.");
        } else {
            DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d ENTER PageView.getPageBitmapInternal: %s %d",
                SystemClock.uptimeMillis(), hashCode(), request.filePath, request.pageNum);
            _request = request;
            _isCancelled = false;
            _isBitmapReady = false;
            _currZoomLevel = _request.zoomLevel;
            _currPageNum = _request.pageNum;
            _srcRect.set(_request.srcRect);

            // The page must be current in the view manager before adjustRectsAndZoomLevel reads
            // its geometry, and both must run before blit paints with the new rectangles.
            _docViewManager.gotoPage(_currPageNum);
            adjustRectsAndZoomLevel();
            blit();

            DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d LEAVE PageView.getPageBitmapInternal", SystemClock.uptimeMillis(), hashCode());
        }
    }

    public void cancelGetPageBitmap()
    {
        _pdfDoc.postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                cancelGetPageBitmapInternal();
            }
        });
    }

    /**
     * Stops any paint in progress and marks the request finished, so blit is not retried and the
     * next getPageBitmap is accepted.
     */
    private synchronized void cancelGetPageBitmapInternal()
    {
        if (_docViewManager != null) {
            _docViewManager.cancelPaintCanvas();
        }

        _isCancelled = true;
        _isBitmapReady = true;
    }

    public synchronized void closeDocument() {
        _pdfDoc.postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                closeDocumentInternal();
            }
        });
    }

    void closeDocumentInternal()
    {
        if (null != _docLoaderManager)
        {
            // Marked closed before release so the loader knows the document is going away while it
            // frees its resources.
            _docLoaderManager.markAsClosed();
            _docLoaderManager.release();
            _docLoaderManager = null;
        }

        if (_docViewManager != null)
        {
            _docViewManager.release();
            _docViewManager = null;
        }

        _isBitmapReady = false;
        _docOpened = false;
        _numPages = 0;

        // Drops this view's reference to the pooled bitmap; clearing _canvas makes the next blit
        // allocate a new bitmap.
        if (_refBitmap != null) {
            _refBitmap.release();
            _refBitmap = null;
        }
        _canvas = null;
    }

    @Override
    public void pageNumChanged(int page) {
    }

    @Override
    public void requestCanvasRedraw(int pageNum, double zoomLevel, int width, int height, int xPos, int yPos, int viewMode) {
        DpsLog.d(DpsLogCategory.PDF, "PageView.requestCanvasRedraw(). [" + hashCode() + "]pageNum=" + pageNum );

        // Callback from the view manager as tiles become available; each matching call retries
        // blit, which paints the whole region again until paintCanvas reports completion.
        if (SINGLE_PAGE == viewMode && !_isCancelled && _currPageNum== pageNum) {
            blit();
        }
    }

    @Override
    public void zoomAndScrollChanged(double zoomLevel, int scrollableWidth, int scrollableHeight, int xPos, int yPos, boolean animate) {
    }

    @Override
    public void viewModeChanged(int newViewMode) {
    }

    public ARDocViewManager getDocViewManager()
    {
        return _docViewManager;
    }

    public ARDocLoaderManager getDocLoaderManager() {
        return _docLoaderManager;
    }

    public PARCanvas getPARCanvas() {
        return _parCanvas;
    }

    public int getNumPages() {
        return _numPages;
    }

    public int getCurrentPageNumber() {
        int pageNum = 0;
        // Falls back to 0 before the document is loaded or after it is closed.
        if (_docViewManager != null) {
            pageNum = _docViewManager.getCurrentPageNumber();
        }
        return pageNum;
    }

    public int getViewportHeight() {
        return _anchorWindowSize.height;
    }

    public int getViewportWidth() {
        return _anchorWindowSize.width;
    }

    public void standardDocLoaded(ARDocLoaderManager docLoaderManager, ARDocViewManager docViewManager, ARLastViewedPosition initialPosition)
    {
        // A load that completes after a cancel, or without both managers, is ignored, so neither
        // the open nor a bitmap is reported.
        if ( null != docLoaderManager && docViewManager != null && !_isCancelled ) {
            DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d ENTER PageView.standardDocLoaded", SystemClock.uptimeMillis(), hashCode());
            if (_pdfDoc!=null) {
                _pdfDoc.onOpened();
                _docOpened = true;
                _docLoaderManager = docLoaderManager;
                _docViewManager = docViewManager;
                _numPages = _docViewManager.getNumPages();

                // The native zoom limits are read first because adjustRectsAndZoomLevel clamps the
                // requested zoom to them.
                resetAllZoomLevels();
                adjustRectsAndZoomLevel();
                // Page numbers are zero-based: with 5 pages, page 5 gives 5 < 6 and reports status
                // 4 instead of setting the initial view.
                if (docViewManager.getNumPages() < _currPageNum + 1) {
                    DpsLog.e(DpsLogCategory.PDF, "PageView.standardDocLoaded: invalid page number requested.");
                    _pdfDoc.onPageBitmapReady(4, _currPageNum, null, null);
                } else {
                    _docViewManager.setInitialView(initialPosition);
                }
            } else {
                DpsLog.e(DpsLogCategory.PDF, "PageView.standardDocLoaded: _pdfDoc is null.");
            }
            DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d LEAVE PageView.standardDocLoaded", SystemClock.uptimeMillis(), hashCode());
        }
    }

    // Called from standardDocLoaded or getPageBitmap; handles both an empty and a non-empty cropBox.
    private boolean adjustRectsAndZoomLevel()
    {
        // With a non-empty crop box, the viewport, zoom and render size follow the page's own
        // dimensions rather than only the declared size.
        _cropBox = _docViewManager.getPageGeometry(_currPageNum);
        int scaledSrcWidth;
        int scaledSrcHeight;

        if (_cropBox.isEmpty()) {
            DpsLog.w(DpsLogCategory.PDF, "PageView.adjustRectsAndZoomLevel cropBox is empty.");
            // use the input window size as cropBox
            adjustWindowSize(_request.declaredSize, _request.anchorZoomLevel);
            // no source scaling applied
            scaledSrcWidth = (int)Math.round(_request.declaredSize.width * _currZoomLevel);
            scaledSrcHeight = (int)Math.round(_request.declaredSize.height * _currZoomLevel);
        } else {
            // obtain the zoom level adjuster based on sourceScaling, cropBox and input window size
            double zoomLevelAdjuster;
            if (_request.scalingBehavior == ScalingBehavior.NONE) {
                zoomLevelAdjuster = 1.0;
            } else {
                // Fits the crop box inside the declared size while keeping its aspect ratio:
                // declared 600x800 with a 300x200 crop gives xScale 2 and yScale 4, so the
                // adjuster is 2.
                float xScale = (float) _request.declaredSize.width / (float) _cropBox.width();
                float yScale = (float) _request.declaredSize.height / (float) _cropBox.height();
                float minScale = Math.min(xScale, yScale);
                zoomLevelAdjuster = minScale;
            }

            // Set anchor window size for appropriate centering for each view individually
            // scaled by anchorZoomLevel * zoomLevelAdjuster
            // Note, the source size is scaled by anchorZoomLevel
            adjustWindowSize(new Dimension(_cropBox.width(), _cropBox.height()),
                _request.anchorZoomLevel * zoomLevelAdjuster);

            // Set render size based on the adjusted zoom level
            double adjZoomLevel = _request.zoomLevel * zoomLevelAdjuster; // _request.zoomLevel is the destination zoom level

            // Double-check with the native min/max zoom levels
            adjZoomLevel = Math.min(adjZoomLevel, _maxNativeZoomLevel);
            adjZoomLevel = Math.max(adjZoomLevel, _minNativeZoomLevel);

            // The zoom is pushed to the view manager only when it changes, and the scroll offset
            // is reset to the origin because _srcRect already locates the region.
            if (adjZoomLevel != _currZoomLevel) {
                _currZoomLevel = adjZoomLevel;
                _docViewManager.setCurrentZoomLevelAndScrollOffset(_currZoomLevel, 0, 0);
            }

            // Example: a 300x400 crop box at a clamped zoom of 3.0 renders at 900x1200.
            scaledSrcWidth = (int) Math.round(_cropBox.width() * _currZoomLevel);
            scaledSrcHeight = (int) Math.round(_cropBox.height() * _currZoomLevel);

            // overlays render only the part of the source rect that falls in the viewport
            if (_request.isOverlay) {
                _srcRect.set(PdfUtils.calculateOverlaySrcRectClippedToViewport(
                    _request.windowSize,
                    new Dimension(_cropBox.width(), _cropBox.height()),
                    _request.viewportRect,
                    _request.scalingBehavior,
                    _currZoomLevel,
                    _request.verticalJustification,
                    _request.horizontalJustification));
                DpsLog.v(DpsLogCategory.PDF,
                    "PageView.adjustRectsAndZoomLevel srcRect is adjusted to (%d, %d, %d, %d)",
                    _srcRect.left, _srcRect.top, _srcRect.right, _srcRect.bottom);
            }
        }

        // Center the content horizontally and vertically if the render size is smaller than the adjusted window size
        if (scaledSrcWidth < _anchorWindowSize.width  ||
            scaledSrcHeight < _anchorWindowSize.height) {

            // Example: with a 1000-wide viewport and a 900-wide render, the x offset is 50.
            // Shifting _srcRect left by 50 leaves a 50-pixel margin on each side.
            Point srcRectOffset = new Point(0, 0);

            if (scaledSrcWidth < _anchorWindowSize.width) {
                srcRectOffset.x = (int)((_anchorWindowSize.width - scaledSrcWidth) / 2.0);
            }
            if (scaledSrcHeight < _anchorWindowSize.height) {
                srcRectOffset.y = (int)((_anchorWindowSize.height - scaledSrcHeight) / 2.0);
            }
            _srcRect.offset(-srcRectOffset.x, -srcRectOffset.y);
        }

        // _destRect always starts at 0,0 with the size of _srcRect. When that size changes, the
        // old bitmap is released so that blit allocates one that matches.
        if (_destRect.width() != _srcRect.width() || _destRect.height() != _srcRect.height()) {
            _destRect.set(0, 0, _srcRect.width(), _srcRect.height());
            if (_refBitmap != null) {
                _refBitmap.release();
                _refBitmap = null;
            }
            _canvas = null;
        }
        DpsLog.v(DpsLogCategory.PDF,
            "PageView.adjustRectsAndZoomLevel overlay=%b _anchorWindowSize(%d, %d), cropBox(%d, %d, %d, %d), _srcRect(%d, %d, %d, %d), _destRect(%d, %d, %d, %d), _currZoomLevel=%f",
            _request.isOverlay, _anchorWindowSize.width, _anchorWindowSize.height,
            _cropBox.left, _cropBox.top, _cropBox.right, _cropBox.bottom,
            _srcRect.left, _srcRect.top, _srcRect.right, _srcRect.bottom,
            _destRect.left, _destRect.top, _destRect.right, _destRect.bottom, _currZoomLevel);

        return true;
    }

    private void resetAllZoomLevels()
    {
        if (_docViewManager != null)
        {
            // The view manager fills all three slots; only the first is used as the minimum and
            // the third as the maximum.
            double[] nativeZoomLevels = new double[3];
            _docViewManager.resetAllZoomLevels(nativeZoomLevels);
            _minNativeZoomLevel = nativeZoomLevels[0];
            _maxNativeZoomLevel = nativeZoomLevels[2];
            DpsLog.i(DpsLogCategory.PDF, "resetAllZoomLevels: minZoomLevel = %f, maxZoomLevel = %f",
                _minNativeZoomLevel, _maxNativeZoomLevel);
        }

    }

    public void ReportError(int error)
    {
        if (_pdfDoc != null) {
            _pdfDoc.onPageBitmapReady(error, _currPageNum, null, null);
        }
    }

    private boolean blitTilesToCanvas(Canvas c, int pageNum, double zoomLevel, Rect srcRect, Rect destRect) {
        DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d ENTER PageView.blitTilesToCanvas", SystemClock.uptimeMillis(), hashCode());
        // Overlay requests are passed on so the view manager paints them in overlay mode.
        boolean painted = (PAINT_STATE_COMPLETE == _docViewManager.paintCanvas(c, pageNum, zoomLevel, srcRect, destRect, _request.isOverlay));
        DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d LEAVE PageView.blitTilesToCanvas", SystemClock.uptimeMillis(), hashCode());
        return painted;
    }

    private RefCountedBitmap doCreateBitmap(int width, int height, Bitmap.Config config)
    {
        // Returns null when the pool cannot supply a bitmap; createBitmap then trims the cache
        // once and tries again.
        RefCountedBitmap refBitmap = _bitmapPool.getBitmap(new Dimension(width, height), config, false);
        if (refBitmap == null) {
            DpsLog.e(DpsLogCategory.PDF, "PageView.doCreateBitmap() returns null");
        }
        return refBitmap;
    }

    private RefCountedBitmap createBitmap(int width, int height, Bitmap.Config config)
    {
        RefCountedBitmap res = null;
        try {
            res = doCreateBitmap(width, height, config);
            // Trimming the document's cache through the view manager frees memory before one more
            // allocation; a second null, or an OutOfMemoryError from either attempt, makes
            // createBitmap return null.
            if (res == null && _pdfDoc != null) {
                DpsLog.w(DpsLogCategory.PDF, "PageView.createBitmap() try to free up memory.");
                _pdfDoc.trimCache(_docViewManager);
                DpsLog.w(DpsLogCategory.PDF, "PageView.createBitmap() create bitmap again.");
                res = doCreateBitmap(width, height, config);
            }
        }
        catch (java.lang.OutOfMemoryError e) {
            // fall through and return null
        }
        return res;
    }

    private void blit() {
        // Does nothing before the document is open, after the current bitmap is delivered or
        // cancelled, or when the region has no area.
        if (_docOpened && !_isBitmapReady && !_destRect.isEmpty()) {
            if (_canvas == null) {
                _refBitmap = createBitmap(_destRect.width(), _destRect.height(),
                    _request.isOverlay ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                if (_refBitmap == null) {
                    DpsLog.e(DpsLogCategory.PDF, "PageView.blit() createBitmap failed!");
                    // Allocation failure ends the request with status 7 and no bitmap.
                    // _isBitmapReady stays false, so later redraws try the allocation again.
                    _pdfDoc.onPageBitmapReady(7, _currPageNum, null, null);
                    return;
                }
                _canvas = new Canvas(_refBitmap.getBitmap());
            }

            // The bitmap is reused between requests, so an overlay could show the previous content
            // through its transparent areas.
            if (_request.isOverlay) {
                // If drawing annotation overlays to bitmap, need to clear it first
                _refBitmap.getBitmap().eraseColor(Color.TRANSPARENT);
            }

            // A partial paint leaves _isBitmapReady false; the next matching requestCanvasRedraw
            // calls blit again to paint the region once more.
            boolean completed = blitTilesToCanvas(_canvas, _currPageNum, _currZoomLevel, _srcRect, _destRect);
            if (completed) {
                DpsLog.d(DpsLogCategory.PDF, "blitTilesToScreen returns " + (completed));

                _isBitmapReady = true;
                if (_isBitmapReady) {
                    DpsLog.d(DpsLogCategory.PDF, "isScreenFullyPainted returns " + (_isBitmapReady));
                    if (_pdfDoc != null) {
                        DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d PageView.onPageBitmapReady: %s %d",
                            SystemClock.uptimeMillis(), hashCode(), _request.filePath, _currPageNum);
                        // The crop box goes with the bitmap so the receiver knows the page
                        // geometry used to render it.
                        _pdfDoc.onPageBitmapReady(0, _currPageNum, _refBitmap.getBitmap(), _cropBox);
                    }
                }
            }
        }
    }

    private void adjustWindowSize(Dimension size, double scale) {
        Dimension anchorWindowSize = PdfUtils.calScaledSize(size, scale);
        // Only a changed size goes to the view manager, because each change resets the native zoom
        // limits.
        if (!_anchorWindowSize.equals(anchorWindowSize)) {
            _anchorWindowSize = anchorWindowSize;
            _docViewManager.setWindowSize(_anchorWindowSize.width, _anchorWindowSize.height);
            resetAllZoomLevels(); // The zoom levels are expressed in terms of the adjusted window size.
        }
    }
}
