package com.adobe.dpspubs.inspire.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.dpspubs.inspire.image.RefCountedBitmap;
import com.adobe.mupdf.LinkInfo;
import com.adobe.reader.IPdfDocumentAdviseSink;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

//
// The abstract base class that represents an open PDF document.
//
// Notes:
//     Derived classes for each renderer: Tetra and MuPDF.
//
public abstract class PdfDocument {
    // The reference count.
    protected int _refCount = 0;

    // File path of the PDF file.
    protected final String _filePath;

    // The PdfLibrary that owns this document.
    protected final PdfLibrary _pdfLibrary;

    // The sink registered to advise on this document.
    protected List<IPdfDocumentAdviseSink> _sinkList = new ArrayList<>();

    // True if get page bitmap request is pending.
    protected AtomicBoolean _renderPending = new AtomicBoolean(false);

    // Flags.
    protected volatile boolean _opened = false;

    // Link Info.
    protected LinkInfo[] _linkInfo = null;

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // The constructor.
    //
    // Parameters:
    //     pdfLibrary - a reference to the current PdfLibrary object.
    //     filePath - file path of the PDF document.
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public PdfDocument(PdfLibrary pdfLibrary, String filePath) {
        _pdfLibrary = pdfLibrary;
        _filePath = filePath;
    }

    /**
     * Each newPdfDocument or onGetPageBitmap call adds one reference; the document closes when the
     * count returns to 0.
     */
    public synchronized void AddRef() {
        _refCount++;
    }

    public synchronized int Release() {
        // Releasing more times than references were added is reported as an error instead of
        // letting the count go negative.
        if (_refCount <= 0) {
            throw new UnsupportedOperationException("Invalid refCount in PdfDocument.Release().");
        }
        _refCount--;

        return _refCount;
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Attach/detach a PDF document sink.
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public synchronized void attachSink(IPdfDocumentAdviseSink sink) {
        // Null and duplicate sinks are ignored, so each sink is notified at most once per bitmap.
        if (sink != null && !_sinkList.contains(sink)) {
            _sinkList.add(sink);
        }
    }

    public synchronized void detachSink(IPdfDocumentAdviseSink sink) {
        if (sink != null && _sinkList.contains(sink)) {
            _sinkList.remove(sink);
        }
    }

    public boolean open() {
        return true;
    }

    public boolean isOpened() {
        return _opened;
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Close the PDF document.
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public synchronized void close() {
        // Clearing the pending flag lets a later render start even if one was in progress at
        // close.
        _renderPending.set(false);
        _opened = false;
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Return the file path of this pdf document.
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public String getFilePath() {
        return _filePath;
    }

    public abstract void getPageBitmapAsync(PdfPageBitmapRequest request);

    public abstract RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request);

    // Called when a page bitmap is ready; forwards it to all attached sinks.
    public void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropRect) {
        // The render is marked finished before sinks run, so a sink may start the next request.
        _renderPending.set(false);

        List<IPdfDocumentAdviseSink> sinkListCopy;
        synchronized (this) {
            // Sinks are notified from a snapshot outside the lock, so they may attach or detach
            // during the callback without a concurrent modification error.
            sinkListCopy = new ArrayList<>(_sinkList);
        }
        for (IPdfDocumentAdviseSink sink : sinkListCopy) {
            sink.onPageBitmapReady(status, pageNum, bitmap, cropRect);
        }
    }

    public abstract void cancelGetPageBitmap();

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Return the LinkInfo list for the specified page.
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public abstract LinkInfo[] getPageLinks(int pageNum);

}
