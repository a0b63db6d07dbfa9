package com.adobe.dpspubs.inspire.pdf;

import android.content.Context;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.image.BitmapPool;

import javax.inject.Inject;

//
// PdfLibrary that keeps track of open MuPdfDocument objects.
//
public class MuPdfLibrary extends PdfLibrary {

    /**
     * bitmapPool The bitmap cache that manages instances bitmaps.
     */
    @Inject
    static BitmapPool _bitmapPool;

    // The worker thread.
    private static MuPdfWorkerThread _workerThread = null;

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // The constructor.
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public MuPdfLibrary(Context context) {
        // The base constructor replaces the shared static document map, so documents from an
        // earlier library instance are no longer tracked.
        super(context);

        _initialized = true;

        // Create worker thread and wait until it is ready.
        final Object readySignal = new Object();
        // The worker field is static and shared; a new library instance replaces the worker used
        // by all documents.
        _workerThread = new MuPdfWorkerThread(readySignal);
        _workerThread.start();
        synchronized (readySignal) {
            try {
                // The loop guards against spurious wakeups and against the notify arriving before
                // this wait starts. An interrupt ends the wait early, and the thread may not be
                // ready yet.
                while (!_workerThread.isReady()) {
                    readySignal.wait();
                }
            } catch (InterruptedException e) {
            } // ignore and leave...
        }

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
    @Override
    public synchronized MuPdfDocument newPdfDocument(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            throw new IllegalArgumentException("PDF filePath argument is invalid.");
        }

        // The same path returns the same shared document, and every call adds one reference that
        // must be balanced by releasePdfDocument.
        MuPdfDocument pdfDoc = (MuPdfDocument) _pdfDocMap.get(filePath);

        if (pdfDoc == null) {
            DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);
            pdfDoc = new MuPdfDocument(this, _bitmapPool, filePath);
            _pdfDocMap.put(filePath, pdfDoc);
        }

        pdfDoc.AddRef();

        return pdfDoc;
    }

    @Override
    public void postToWorkerThread(Runnable runnableObj) {
        // If the worker's handler is not set yet, the runnable is dropped and only logged.
        _workerThread.post(runnableObj);
    }
}
