package com.adobe.dpspubs.inspire.pdf;

import android.graphics.Bitmap;

import com.adobe.dpspubs.inspire.articlemodel.Dimension;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.image.BitmapPool;
import com.adobe.dpspubs.inspire.image.RefCountedBitmap;
import com.adobe.mupdf.LinkInfo;
import com.adobe.mupdf.MuPDFCore;

//
// This class represents a PDF document as open by the MuPDF PDF library.
//
public class MuPdfDocument extends PdfDocument {

    // The MuPDFCore object for this pdf document.
    private MuPDFCore _muPdfCore = null;

    // The number of document pages.
    private int _numPages = 0;

    // Link info structures for each page.
    private LinkInfo[][] _linkInfos = (LinkInfo[][]) null;

    /**
     * Supplied by the library and used to allocate the target bitmap for every synchronous render.
     */
    private final BitmapPool _bitmapPool;

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // The constructor.
    //
    // Parameters:
    //     pdfLib - a reference to the current MuPdfLibrary object.
    //     bitmapPool - the pool that page bitmaps are taken from.
    //     filePath - file path of the PDF document.
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public MuPdfDocument(MuPdfLibrary pdfLib, BitmapPool bitmapPool, String filePath) {
        // The base constructor leaves _opened false, so any failure below keeps the document
        // unusable for rendering.
        super(pdfLib, filePath);

        _bitmapPool = bitmapPool;

        // Any exception from opening, counting pages or reading links leaves _opened false, with
        // no partial state exposed as open.
        try {
            // Call out to open PDF file.
            _muPdfCore = new MuPDFCore(null, filePath);

            // Get the number of pages, and allocate link infos:
            _numPages = _muPdfCore.countPages();
            // One entry per page, indexed by zero-based page number; getPageLinks relies on this
            // layout.
            _linkInfos = new LinkInfo[_numPages][];

            // Get link info for each page.
            for (int idx = 0; idx < _numPages; ++idx) {
                _linkInfos[idx] = _muPdfCore.getPageLinks(idx);
            }

            // Opening the document is complete.
            _opened = true;
        } catch (Exception e) {
            _opened = false;
        }

        // A file that opens but reports zero pages is still marked opened; it is only logged as
        // invalid.
        if (!_opened || _numPages == 0) {
            DpsLog.e(DpsLogCategory.PDF, "Invalid PDF file: " + filePath);
        }
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Close the pdf document.
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public synchronized void close() {
        super.close();

        // The native core is destroyed on the library's single worker thread rather than on the
        // caller's thread, after _opened is already false.
        _pdfLibrary.postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                closeInternal();
            }
        });

    }

    @Override
    public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request) {
        RefCountedBitmap refBitmap = null;

        if (!_opened) {
            return refBitmap;
        }

        // Only one render may be in flight per document; a second concurrent call fails
        // immediately instead of queuing.
        if (!_renderPending.compareAndSet(false, true)) {
            // $$$NOTE: Should not reach here.
            throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
        }

        // This makes the document the library's current one and adds a reference, so it stays
        // alive across the render even if callers release it.
        _pdfLibrary.onGetPageBitmap(this);

        // The bitmap covers only the requested source rectangle, not the whole page.
        Dimension reqBitmapSize = new Dimension(request.srcRect.width(), request.srcRect.height());
        try {
            refBitmap = _bitmapPool.getBitmap(reqBitmapSize, Bitmap.Config.ARGB_8888, false);
            if (refBitmap != null) {
                // Full page size in pixels at this zoom; for example a 600x800 page at zoom 1.5
                // gives 900x1200, and srcRect picks the tile within that.
                int pageW = (int) Math.round(request.declaredSize.width * request.zoomLevel);
                int pageH = (int) Math.round(request.declaredSize.height * request.zoomLevel);

                _muPdfCore.drawPage(refBitmap.getBitmap(), request.pageNum, pageW, pageH, request.srcRect.left,
                        request.srcRect.top, request.srcRect.width(), request.srcRect.height(), request.isOverlay);
                // Thread.interrupted also clears the interrupt flag; a render cancelled this way
                // returns its bitmap to the pool and yields null.
                if (Thread.interrupted()) {
                    refBitmap.release();
                    refBitmap = null;
                }
            }
        } catch (OutOfMemoryError e) {
            // Rethrown for the caller to handle.
            throw e;
        } finally {
            // Cleared on every exit, including OutOfMemoryError, so later renders are not blocked.
            _renderPending.set(false);
        }

        return refBitmap;
    }

    @Override
    public void getPageBitmapAsync(PdfPageBitmapRequest request) {
        // Only synchronous page rendering is supported for MuPDF documents.
    }

    @Override
    public void cancelGetPageBitmap() {
        // This only clears the flag; a drawPage call already running is not stopped.
        _renderPending.set(false);
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Return the LinkInfo list for the specified page.
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public LinkInfo[] getPageLinks(int pageNum) {
        // pageNum must be within 0 to page count minus 1. If opening failed, _linkInfos is still
        // null and this throws.
        return _linkInfos[pageNum];
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Clean up internal objects.
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private void closeInternal() {
        // The null check makes a second close a no-op.
        if (_muPdfCore != null) {
            _muPdfCore.onDestroy();
            _muPdfCore = null;
        }
    }
}
