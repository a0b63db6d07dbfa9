package com.adobe.dpspubs.inspire.pdf;

import android.content.Context;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;

import java.util.AbstractMap;
import java.util.concurrent.ConcurrentHashMap;

//
// PdfLibrary keeps track of open PdfDocument objects.
//
public abstract class PdfLibrary {

    // True if class is initialized.
    protected static boolean _initialized = false;

    // Global application Context object.
    protected static Context _appContext = null;

    // The PDF document that is currently being rendered, if any.
    protected static PdfDocument _currentPdf = null;

    // Map for open PDF documents.
    protected static ConcurrentHashMap<String, PdfDocument> _pdfDocMap = null;

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // The constructor.
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public PdfLibrary(Context context) {
        // All state here is static, so each construction resets the shared context and empties the
        // document map.
        if (context == null) {
            throw new NullPointerException("context was null");
        }
        _appContext = context;
        _pdfDocMap = new ConcurrentHashMap<>();
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Create a new PdfDocument object for the specified PDF file, or return
    // an existing one if it is already open.
    //
    // Parameters:
    //     filePath - file path of the PDF document.
    //
    // Returns:
    //     Return a reference to the opened PdfDocument object.
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public abstract PdfDocument newPdfDocument(String filePath);

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Release a PdfDocument object.
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public synchronized void releasePdfDocument(PdfDocument pdfDoc) {
        // With an uninitialized library, nothing is released and the reference count is left
        // unchanged.
        if (!_initialized) {
            return;
        }

        if (pdfDoc == null) {
            return;
        }

        // The document is closed and removed from the map only when the last reference goes. A
        // later newPdfDocument call for the same path then builds a fresh object.
        if (pdfDoc.Release() == 0) {
            DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.releasePdfDocument: %s", pdfDoc.getFilePath());
            pdfDoc.close();
            _pdfDocMap.remove(pdfDoc.getFilePath());
        }
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Called when any pdf document starts a get page bitmap operation.
    //
    // Releases the reference held on the previously current document and makes
    // the calling document the current one, holding a reference to it.
    //
    // Parameters:
    // pdfDoc - the pdf document calling in to start a get page bitmap operation.
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public synchronized void onGetPageBitmap(PdfDocument pdfDoc) {
        // This is called from the document's render path while the library lock is held; with a
        // pdfDoc of null this throws here.
        DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.onGetPageBitmap: %s", pdfDoc.getFilePath());

        // Release the current document.
        releasePdfDocument(_currentPdf);

        // Change current document to the one that just came in.
        _currentPdf = pdfDoc;

        // Lock it down so it doesn't get deleted.
        _currentPdf.AddRef();
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Log information about the current state of the pdf library, mainly for memory debugging.
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public synchronized void logResourceInformation() {
        DpsLog.d(DpsLogCategory.PDF, "PdfLibrary: %d pdf documents are currently open.", _pdfDocMap.size());
        for (String path : _pdfDocMap.keySet()) {
            DpsLog.v(DpsLogCategory.PDF, "PdfLibrary: pdf document is open: %s", path);
        }
    }

    public abstract void postToWorkerThread(Runnable runnableObj);

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Return the pdf document that is currently being rendered.
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public PdfDocument getCurrentPdf() {
        return _currentPdf;
    }

}
