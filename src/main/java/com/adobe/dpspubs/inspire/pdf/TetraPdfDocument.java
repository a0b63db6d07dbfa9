package com.adobe.dpspubs.inspire.pdf;

import com.adobe.dpspubs.inspire.image.RefCountedBitmap;
import com.adobe.mupdf.LinkInfo;
import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.PageView;

//
// This class represents a PDF document as open by the Tetra PDF library.
//
public class TetraPdfDocument extends PdfDocument {
    // The PageView object for this pdf document.
    private final PageView _pageView = new PageView(this);

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // The constructor.
    //
    // Parameters:
    //     pdfLib - a reference to the current PdfLibrary object.
    //     filePath - file path of the PDF document.
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public TetraPdfDocument(TetraPdfLibrary pdfLib, String filePath) {
        super(pdfLib, filePath);
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Close the pdf document.
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public synchronized void close() {
        super.close();

        // This runs under the document lock. Unlike MuPDF, the native close is not moved to a
        // worker thread.
        _pageView.closeDocument();
    }

    public void postToWorkerThread(Runnable runnableObj) {
        if (_pdfLibrary == null)
            throw new IllegalStateException("_pdfLibrary is null");

        ((TetraPdfLibrary) _pdfLibrary).postToWorkerThread(runnableObj);
    }

    @Override
    public synchronized void getPageBitmapAsync(PdfPageBitmapRequest request) {
        // The pending flag stays set until onPageBitmapReady or cancelGetPageBitmap clears it, so
        // a second request before then throws.
        if (!_renderPending.compareAndSet(false, true)) {
            // $$$NOTE: Should not reach here.
            throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
        }

        // Make this the library's current document.
        _pdfLibrary.onGetPageBitmap(this);

        // The first request opens the document, and onOpened sets _opened. Requests after that
        // render directly.
        if (!_opened) {
            // Open the document so we can get a page bitmap when it returns.
            _pageView.openDocument(request);
        } else {
            // Get the page bitmap for the specified request.
            _pageView.getPageBitmap(request);
        }
    }

    @Override
    public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request) {
        // Synchronous rendering is not supported by this backend; callers get null.
        return null;
    }

    @Override
    public void cancelGetPageBitmap() {
        // The page view is cancelled only when a request was actually pending.
        if (_renderPending.getAndSet(false)) {
            _pageView.cancelGetPageBitmap();
        }
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Return the LinkInfo list for the specified page.
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public LinkInfo[] getPageLinks(int pageNum) {
        // Page links are not supported for Tetra.
        return null;
    }

    public void trimCache(ARDocViewManager docViewManagerExcluded) {
        if (_pdfLibrary != null)
            ((TetraPdfLibrary) _pdfLibrary).trimCache(docViewManagerExcluded);
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Called when the document has been opened.
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public void onOpened() {
        _opened = true;
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Get the page view content.
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public PageView getPageView() {
        return _pageView;
    }

}
