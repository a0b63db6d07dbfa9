/*
 * Renders one page of a PDF asset into a reference-counted bitmap on a background thread. Setters
 * such as setViewport, setScalingFactor and setWindowSize change shared state under this object's
 * monitor, and render() copies that state under the same lock before using it. render() then picks
 * one of three cases (overlay, sub-page region or whole page) to build the source and draw
 * rectangles and packs them into a PdfPageBitmapRequest. One of two back ends, chosen by
 * PdfUtils.enableMuPDF, runs that request while holding _pdfDocLock. Both back ends create and
 * open one shared PdfDocument on first use, and unload() releases it under the same lock.
 */
package com.adobe.dpspubs.inspire.content;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.dpspubs.inspire.articlemodel.Dimension;
import com.adobe.dpspubs.inspire.articlemodel.HorizontalJustification;
import com.adobe.dpspubs.inspire.articlemodel.PdfAsset;
import com.adobe.dpspubs.inspire.articlemodel.ScalingBehavior;
import com.adobe.dpspubs.inspire.articlemodel.VerticalJustification;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.image.BitmapFactory;
import com.adobe.dpspubs.inspire.image.RefCountedBitmap;
import com.adobe.dpspubs.inspire.image.RefCountedPdfBitmap;
import com.adobe.dpspubs.inspire.pdf.PdfDocument;
import com.adobe.dpspubs.inspire.pdf.PdfManager;
import com.adobe.dpspubs.inspire.pdf.PdfPageBitmapRequest;
import com.adobe.dpspubs.inspire.pdf.PdfPageBitmapResponse;
import com.adobe.dpspubs.inspire.utils.FileUtils;
import com.adobe.dpspubs.inspire.utils.PdfUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.PrioritizedTaskScheduler;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.adobe.reader.IPdfDocumentAdviseSink;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class PdfAssetRenderer extends AbstractRenderer {

    /**
     * Unscaled page rectangle to crop to; null means no crop. When set and not in overlay mode,
     * render scales it and moves the draw rectangle to the origin.
     */
    private final Rect _subPageRegion;
    /**
     * Computed once from the asset; setScalingFactor uses it as the upper bound for renderers that
     * are neither viewport scalable nor sub-page.
     */
    private final float _maxAnchorScalingFactor;

    /**
     * Set to true by setScalingBehavior and never set back; it selects the overlay branch in
     * render.
     */
    private boolean _isOverlay = false;
    private boolean _isViewportScalable = false;
    private float _scalingFactor = 1f;
    private float _anchorScalingFactor = 1f;
    /**
     * Viewport of the last render, empty until the first one; a non-scalable renderer throws if a
     * later render sees a different viewport.
     */
    private Rect _prevViewportRect = new Rect();

    private final PdfAsset _asset;
    /**
     * Written by setViewport under this lock; setViewport ignores null or empty input, so once set
     * it can only be replaced, never cleared.
     */
    private final Rect _viewportRect = new Rect();
    private Dimension _contentDeclaredSize = null;
    private Dimension _windowSize = null;
    private HorizontalJustification _horizontalJustification = HorizontalJustification.LEFT;
    private VerticalJustification _verticalJustification = VerticalJustification.TOP;
    private ScalingBehavior _scalingBehavior = null;
    private PdfDocumentAdviseSink _sink = null;
    private PdfDocument _pdfDoc = null;
    /**
     * Guards _pdfDoc and _sink during back-end calls and unload; setters lock this instead, so
     * they are not blocked while a render waits up to 15 seconds.
     */
    private final Object _pdfDocLock = new Object();
    private PdfManager _pdfManager;
    ThreadUtils _threadUtils;
    BitmapFactory _bitmapFactory;
    final FileUtils _fileUtils;

    public PdfAssetRenderer(PdfAsset asset, PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> scheduler,
            PdfManager pdfManager, boolean isViewportScalable, Rect subPageRegion, ThreadUtils threadUtils, 
            BitmapFactory bitmapFactory, FileUtils fileUtils) {
        super(scheduler);
        _isViewportScalable = isViewportScalable;
        _asset = asset;
        _pdfManager = pdfManager;
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _fileUtils = fileUtils;
        _subPageRegion = subPageRegion;
        _maxAnchorScalingFactor = PdfUtils.calculateMaxAnchorScalingFactor(asset);
    }

    @Override
    public RefCountedBitmap render() throws InterruptedException, ExecutionException {
        // Both back ends block: one waits on a signal, the other makes a synchronous library call.
        if (_threadUtils.isMainThread()) {
            throw new IllegalStateException("Should never render a PDF on the main thread!");
        }

        Rect viewportRect;
        float scalingFactor, anchorScalingFactor;

        Dimension windowSize = null;
        synchronized (this) {
            // A scalable renderer with no viewport yet ends as a cancellation rather than a
            // failure, so the caller can retry once a viewport arrives.
            if (_isViewportScalable && _viewportRect.isEmpty()) {
                throw new CancellationException("render is canceled due to ViewportView's viewport is not set.");
            }
            // _viewportRect is being updated with setViewport in other thread, 
            // use copy constructor and hold viewport rect locally.
            viewportRect = new Rect(_viewportRect);
            scalingFactor = _scalingFactor;
            anchorScalingFactor = _anchorScalingFactor;
            if (_windowSize != null) {
                // use copy constructor to prevent _windowSize is updated from 
                // other thread while it's being used.
                windowSize = new Dimension(_windowSize.width, _windowSize.height);
            }

            // The viewport is only checked against the last one when both are non-empty and the
            // renderer is not scalable.
            if (!_prevViewportRect.isEmpty() && !_prevViewportRect.equals(viewportRect) && !_isViewportScalable) {
                throw new IllegalStateException("Should not render with a diff viewport on a non-Scalable render.");
            }
            _prevViewportRect.set(viewportRect);
        }
        String pdfFilePath = _fileUtils.normalizeUnicodeInFilePath(_asset.uri.getPath()); 
        // The asset's page index is one-based; subtracting one gives the library's zero-based
        // page, and the max turns 0 or negative values into the first page.
        int pageIndex = Math.max(_asset.pageIndex - 1, 0);

        Rect scaledSrcRect = null, scaledDrawRect = new Rect();
        if (_isOverlay) {
            // Overlay mode lets PdfUtils compute the source rectangle already clipped to the
            // viewport, and the draw rectangle uses the same coordinates.
            scaledSrcRect = PdfUtils.calculateOverlaySrcRectClippedToViewport(windowSize, _asset.size, viewportRect,
                    _scalingBehavior, scalingFactor, _verticalJustification, _horizontalJustification);
            scaledDrawRect.set(scaledSrcRect);
        } else if (_subPageRegion != null) {
            
            // Region scaled into zoomed page space, e.g. region (100,50,300,250) at factor 2 gives
            // source (200,100,600,500).
            int scaledSrcT = Math.round(_subPageRegion.top * scalingFactor);
            int scaledSrcB = Math.round(_subPageRegion.bottom * scalingFactor);
            int scaledSrcL = Math.round(_subPageRegion.left * scalingFactor);
            int scaledSrcR = Math.round(_subPageRegion.right * scalingFactor);
            scaledSrcRect = new Rect(scaledSrcL, scaledSrcT, scaledSrcR, scaledSrcB);
            // Replaces any window size set earlier with the scaled region size, 400x400 in the
            // example above.
            windowSize = new Dimension(scaledSrcR - scaledSrcL, scaledSrcB - scaledSrcT);

            // for subPageRegion, drawRect.top/drawRect.left position will be (0,0) no matter what the offset of subPageRegion is.
            if (!_isViewportScalable) {
                // full subpage bitmap
                scaledDrawRect.set(scaledSrcRect);
                // Moves the region's top-left to (0,0), so the example's draw rectangle becomes
                // (0,0,400,400).
                scaledDrawRect.offset(-scaledSrcL, -scaledSrcT);
            } else if (!viewportRect.isEmpty()) {
                // scaledSrcRect from 'subPageRegion' scaled and location based on pdf page
                // scaledViewportRect from 'viewportRect' plus scaled offset of 'subPageRegion'
                Rect scaledViewportRect = new Rect(
                        viewportRect.left + scaledSrcL,
                        viewportRect.top + scaledSrcT, 
                        viewportRect.right + scaledSrcL, 
                        viewportRect.bottom + scaledSrcT);
                // The viewport is relative to the region, so it is shifted by the region offset
                // first; viewport (0,0,200,200) becomes (200,100,400,300), the source shrinks to
                // that, and the draw rectangle becomes (0,0,200,200). No overlap leaves the source
                // empty.
                if (!scaledSrcRect.intersect(scaledViewportRect)) {
                    scaledSrcRect.setEmpty();
                }
                scaledDrawRect.set(scaledSrcRect);
                scaledDrawRect.offset(-scaledSrcL, -scaledSrcT);
            }
        } else {
            // Whole page at zoom, e.g. a 768x1024 asset at factor 1.5 gives source
            // (0,0,1152,1536).
            int scaledSrcRight = Math.round(_asset.size.width * scalingFactor);
            int scaledSrcBottom = Math.round(_asset.size.height * scalingFactor);
            scaledSrcRect = new Rect(0, 0, scaledSrcRight, scaledSrcBottom);
            // An empty viewport means the whole scaled page is used; otherwise the source is
            // clipped to the viewport and again left empty when they do not overlap.
            if (!viewportRect.isEmpty() && !scaledSrcRect.intersect(viewportRect)) {
                scaledSrcRect.setEmpty();
            }

            scaledDrawRect.set(scaledSrcRect);
        }
        PdfPageBitmapRequest pdfPageBitmapRequest = new PdfPageBitmapRequest();
        pdfPageBitmapRequest.filePath = pdfFilePath;
        pdfPageBitmapRequest.pageNum = pageIndex;
        pdfPageBitmapRequest.zoomLevel = scalingFactor;
        pdfPageBitmapRequest.anchorZoomLevel = anchorScalingFactor;
        pdfPageBitmapRequest.scalingBehavior = _scalingBehavior;
        pdfPageBitmapRequest.srcRect = scaledSrcRect;
        pdfPageBitmapRequest.drawRect = scaledDrawRect;
        pdfPageBitmapRequest.declaredSize = _contentDeclaredSize;
        pdfPageBitmapRequest.viewportRect = viewportRect;
        pdfPageBitmapRequest.windowSize = windowSize;
        pdfPageBitmapRequest.horizontalJustification = _horizontalJustification;
        pdfPageBitmapRequest.verticalJustification = _verticalJustification;
        pdfPageBitmapRequest.isOverlay = _isOverlay;

        PdfPageBitmapResponse response = null;

        // Serializes use of _pdfDoc and _sink against unload() and other renders of this object.
        synchronized (_pdfDocLock) {
            if (PdfUtils.enableMuPDF) {
                response = getPageBitmapViaMuPDF(pdfPageBitmapRequest);
            } else {
                response = getPageBitmapViaTetra(pdfPageBitmapRequest);
            }
        }

        // status codes: 0 ok, 5 timed out, 6 canceled, 7 out of memory
        RefCountedPdfBitmap refPdfBitmap = null;
        if (response != null) {
            // Status 7 becomes OutOfMemoryError, 5 and 6 become cancellation, and any other
            // non-zero status or missing bitmap is a failure.
            if (response.status == 7) {
                throw new OutOfMemoryError("getPageBitmap failed due to out of memory");
            } else if (response.status == 6 || response.status == 5) {
                throw new CancellationException("getPageBitmap is canceled.");
            } else if (response.status != 0 || response.refPdfBitmap == null) {
                throw new IllegalStateException("getPageBitmap failed");
            } else {
                // Stores the geometry used for the request on the bitmap, so a consumer can place
                // it without the request.
                response.refPdfBitmap.setViewport(viewportRect);
                response.refPdfBitmap.setSourceRect(pdfPageBitmapRequest.srcRect);
                response.refPdfBitmap.setDrawRect(pdfPageBitmapRequest.drawRect);
                response.refPdfBitmap.setScalingFactor(scalingFactor);
                response.refPdfBitmap.setCropBox(response.cropBox);
                refPdfBitmap = response.refPdfBitmap;
            }
        }

        // The log line prints -1 for width and height when there is no bitmap.
        boolean bitmapIsNull = (refPdfBitmap == null || refPdfBitmap.getBitmap() == null);
        DpsLog.v(DpsLogCategory.PDF, "PdfAssetRenderer.render() WxH=%dx%d, _subPageRegion:%s, scaledSrcRect:%s, _windowSize:%s, _viewportRect:%s, scaledDrawRect:%s, _asset.uri:%s",
                (bitmapIsNull ? -1 : refPdfBitmap.getBitmap().getWidth()),
                (bitmapIsNull ? -1 : refPdfBitmap.getBitmap().getHeight()),
                _subPageRegion, scaledSrcRect, windowSize, viewportRect, scaledDrawRect, _asset.uri);
        return refPdfBitmap;
    }

    /**
     * Sends an asynchronous request and waits on a monitor until the sink callback sets a status,
     * 15 seconds pass, or the thread is interrupted.
     */
    private PdfPageBitmapResponse getPageBitmapViaTetra(PdfPageBitmapRequest request) {
        if (_pdfDoc == null) {
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(request.filePath);
            if (_pdfDoc == null) {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }

        final Object responseReadySignal = new Object();
        // A new signal and sink for each call; the sink is also stored in the field so unload()
        // can detach it.
        _sink = new PdfDocumentAdviseSink(responseReadySignal);
        _pdfDoc.attachSink(_sink);

        if (!_pdfDoc.isOpened()) {
            if (!_pdfDoc.open()) {
                DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", request.filePath, request.pageNum);
                throw new IllegalStateException("Failed to open PDF file.");
            }
        }

        long startTime = System.currentTimeMillis();

        // Issue an asynchronous GetPageBitmap request; the sink signals when the result is ready.
        _pdfDoc.getPageBitmapAsync(request);

        // Wait for response, but no longer than 15 seconds in total
        synchronized (responseReadySignal) {
            // The status is -1 until the callback runs. The check and the wait both run while
            // holding responseReadySignal, and the callback notifies under the same lock, so a
            // reply that comes between them is not lost. Waking early just loops again.
            while (_sink._status == -1) {
                try {
                    responseReadySignal.wait(15000L);
                } catch (InterruptedException e) {
                    DpsLog.d(DpsLogCategory.PDF, "getPageBitmap is interrupted: %s, page %d, time %d", 
                            request.filePath, request.pageNum, System.currentTimeMillis() - startTime);
                    // Cancels the pending library request and reports status 6, which render turns
                    // into a CancellationException.
                    _pdfDoc.cancelGetPageBitmap();
                    _sink._status = 6;
                    break;
                }

                long timeElapsed = System.currentTimeMillis() - startTime;
                // Elapsed time is measured from before the request, so the whole wait is bounded
                // by about 15 seconds, not 15 seconds per wake-up.
                if (timeElapsed >= 15000L) {
                    DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is timed out: %s, page %d, time %d",
                            request.filePath, request.pageNum, timeElapsed);
                    _sink._status = 5;
                }

                // close and release the document after a timeout or out of memory
                if (_sink._status == 5 
                        || _sink._status == 7) {
                    // unload() takes _pdfDocLock, which this thread already holds through render,
                    // and Java monitors are reentrant. It sets _pdfDoc to null, so the next render
                    // builds a new document.
                    _pdfDoc.close();
                    unload();
                    break;
                }
            }
        }
        // _pdfDoc is null here after a timeout or out-of-memory unload, and then there is nothing
        // to detach from.
        if (_pdfDoc != null) {
            _pdfDoc.detachSink(_sink);
        }
        
        PdfPageBitmapResponse response = new PdfPageBitmapResponse();
        response.status = _sink._status;
        if (response.status == 0) {
            // A reply for another page is treated as failure status 1, which render reports as
            // IllegalStateException.
            if (request.pageNum == _sink._pageNum) {
                response.pageNum = _sink._pageNum;
                if (_sink._bitmap != null) {
                    try {
                        // keep our own copy of the bitmap delivered to the sink
                        response.refPdfBitmap = _bitmapFactory.copyAndCreateRefCountedPdfBitmap(_sink._bitmap);
                        response.cropBox = _sink._cropBox;
                    } catch (OutOfMemoryError e) {
                        DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
                        response.refPdfBitmap = null;
                        response.status = 7;
                    }
                }
            } else {
                DpsLog.e(DpsLogCategory.PDF, "getPageBitmap returns invalid pageNum: %s, page %d, time %d",
                        request.filePath, request.pageNum, System.currentTimeMillis() - startTime);
                response.status = 1;
            }
        }

        // Cleared after detaching; unload() passes whatever _sink holds at that point to
        // detachSink.
        _sink = null;
        return response;
    }

    /**
     * Synchronous back end: it reads the page's links once per asset, opens the document if needed
     * and requests the bitmap directly on this thread.
     */
    private PdfPageBitmapResponse getPageBitmapViaMuPDF(PdfPageBitmapRequest request) {
        if (_pdfDoc == null) {
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(request.filePath);
            if (_pdfDoc == null) {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }
        
        // Links are cached on the shared asset; this call runs before the open check below.
        if (_asset.hyperLinks == null) {
            // synchronous call to get the hyperlink list on background thread
            _asset.hyperLinks = _pdfDoc.getPageLinks(request.pageNum);
        }

        if (!_pdfDoc.isOpened()) {
            if (!_pdfDoc.open()) {
                DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", request.filePath, request.pageNum);
                throw new IllegalStateException("Failed to open PDF file.");
            }
        }

        // call synchronous API on the background thread since we are already on it.
        RefCountedBitmap refRefCountedBitmap = null;
        try {
            // A null result is reported as status 6, which render treats as a cancellation.
            refRefCountedBitmap = _pdfDoc.getPageBitmapSync(request);
            PdfPageBitmapResponse response = new PdfPageBitmapResponse();
            if (refRefCountedBitmap != null) {
                response.status = 0;
                // The finally block releases the reference returned by getPageBitmapSync in every
                // case; the response keeps only what toPdf returns.
                response.refPdfBitmap = refRefCountedBitmap.toPdf();
                // This path never sets a crop box, so render stores null on the bitmap.
                response.cropBox = null;
            }
            else {
                response.refPdfBitmap = null;
                response.status = 6;
            }

            return response;
        }
        catch(OutOfMemoryError oom) {
            DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
            PdfPageBitmapResponse response = new PdfPageBitmapResponse();
            response.refPdfBitmap = null;
            response.status = 7;
            return response;
        } finally {
            if (refRefCountedBitmap != null) {
                refRefCountedBitmap.release();
            }
        }

    }

    @Override
    public boolean isViewportScalable() {
        return _isViewportScalable;
    }

    @Override
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor) {
        // Scalable and sub-page renderers keep both factors as given. Otherwise the anchor is
        // clamped and also used as the zoom, e.g. max 2.0 with anchor 3.0 and zoom 5.0 stores 2.0
        // for both.
        if (_isViewportScalable || _subPageRegion != null) {
            // update scalingFactor and anchorScalingFactor together
            synchronized (this) {
                _anchorScalingFactor = anchorScalingFactor;
                _scalingFactor = scalingFactor;
            }
        } else {
            // clamp anchorScalingFactor to the asset's maximum and use it as scalingFactor too
            synchronized (this) {
                _anchorScalingFactor = Math.min(_maxAnchorScalingFactor, anchorScalingFactor);
                _scalingFactor = _anchorScalingFactor;
            }
        }
    }

    @Override
    public void setViewport(Rect viewport) {
        // Non-scalable renderers always draw their full area, so any call here throws.
        if (!_isViewportScalable) {
            throw new IllegalStateException("Only viewport scalable renderers take viewports. "
                    + "Non-viewport scalable renderers will render the entire pdf");
        }
        // Null or empty viewports are ignored and the previous one stays in effect.
        if (viewport != null && !viewport.isEmpty()) {
            synchronized (this) {
                _viewportRect.set(viewport);
            }
        }
    }

    @Override
    public Rect getViewport() {
        // Returns the live field without a copy or lock, so a concurrent setViewport can change it
        // while a caller reads it.
        return _viewportRect;
    }

    @Override
    public void setContentDeclaredSize(Dimension size) {
        // Stored without a lock; render reads it outside the synchronized block when building the
        // request.
        _contentDeclaredSize = size;
    }

    @Override
    public void setScalingBehavior(ScalingBehavior behavior) {
        // Any call, even with a null behavior, switches this renderer to overlay mode for good.
        _isOverlay = true;
        _scalingBehavior = behavior;
    }

    @Override
    public void setWindowSize(Dimension size) {
        synchronized (this) {
            // Stored by reference; render copies its width and height under the same lock.
            _windowSize = size;
        }
    }

    @Override
    public void setHorizontalJustification(HorizontalJustification horizontalJustification) {
        _horizontalJustification = horizontalJustification;
    }
    
    @Override
    public void setVerticalJustification(VerticalJustification verticalJustification) {
        _verticalJustification = verticalJustification;
    }

    @Override
    public void unload() {
        // Waits for any render holding the lock to finish its back-end call before releasing the
        // document.
        synchronized (_pdfDocLock) {
            if (_pdfDoc != null) {
                // always call detach as the sink may still be attached
                // from the last 'render'.
                _pdfDoc.detachSink(_sink);
                _pdfManager.getPdfLibrary().releasePdfDocument(_pdfDoc);
                _pdfDoc = null;
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", uri:" + _asset.uri;
    }

    /**
     * Receives the asynchronous bitmap reply; getPageBitmapViaTetra reads its public fields after
     * being woken.
     */
    class PdfDocumentAdviseSink implements IPdfDocumentAdviseSink {
        // -1 until a response arrives
        public int _status = -1;
        /**
         * Compared against the requested page; a mismatch is reported as status 1.
         */
        public int _pageNum = -1;
        public Bitmap _bitmap = null;
        public Rect _cropBox = null;

        private final Object _responseReadySignal;

        public PdfDocumentAdviseSink(Object responseReadySignal) {
            _responseReadySignal = responseReadySignal;
        }

        @Override
        public void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox) {
            // All fields are written before notify, and the waiting loop checks _status after each
            // wake-up.
            _status = status;
            _pageNum = pageNum;
            _cropBox = cropBox;
            _bitmap = bitmap;
            synchronized (_responseReadySignal) {
                _responseReadySignal.notify();
            }
        }
    }

    /**
     * Returns the region given to the constructor, or null when there is none.
     */
    public Rect getSubPageRegion() {
        return _subPageRegion;
    }

}
