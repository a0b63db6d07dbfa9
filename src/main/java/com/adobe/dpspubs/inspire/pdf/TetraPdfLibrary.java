package com.adobe.dpspubs.inspire.pdf;

import android.content.Context;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.reader.ARApp;
import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.ARViewer;
import com.adobe.reader.JNIInitializer;

//
// PdfLibrary that keeps track of open TetraPdfDocument objects.
//
public class TetraPdfLibrary extends PdfLibrary {
    // The Adobe reader object.
    private static ARViewer _arViewer = null;

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // The constructor.
    //
    // Initializes the AdobeReader library.
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public TetraPdfLibrary(Context context) {
        super(context);

        // Initialization depends on loading the native library from the app's data directory. On
        // failure, every newPdfDocument call returns null.
        _initialized = JNIInitializer.ensureInit(context.getApplicationInfo().dataDir + "/lib/libAdobeReader.so");

        if (_initialized) {
            ARApp.init(_appContext);

            _arViewer = new ARViewer(_appContext, this);
        } else {
            DpsLog.e(DpsLogCategory.PDF, "PdfLibrary initialization failed.");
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
    //     Return a reference to the opened PdfDocument object, or null if the library is not initialized.
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public synchronized PdfDocument newPdfDocument(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            throw new IllegalArgumentException("PDF filePath argument is invalid.");
        }

        if (!_initialized) {
            return null;
        }

        // This notifies the reader's bitmap pool on every call, including when an existing
        // document is reused.
        ARApp.getBitmapPool().onNewPDFDocument();

        PdfDocument pdfDoc = null;

        pdfDoc = _pdfDocMap.get(filePath);

        if (pdfDoc == null) {
            DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);
            pdfDoc = new TetraPdfDocument(this, filePath);
            _pdfDocMap.put(filePath, pdfDoc);
        }

        pdfDoc.AddRef();

        return pdfDoc;
    }

    @Override
    public void postToWorkerThread(Runnable runnableObj) {
        // If initialization failed, the runnable is silently dropped.
        if (_arViewer != null)
            _arViewer.postToWorkerThread(runnableObj);
    }

    public synchronized void trimCache(ARDocViewManager docViewManagerExcluded) {
        if (_arViewer != null)
            _arViewer.trimCache(docViewManagerExcluded);
    }
}
