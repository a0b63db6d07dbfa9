/*
 * Turns off the static flag PdfUtils.enableMuPDF, then takes the PDF library and a renderer for
 * page 1 of a sample PDF from the app's graph. It expects a TetraPdfLibrary whose initialization
 * logged a failure, no document, a post to the worker thread that returns without throwing, and a
 * render that throws. The flag is restored in a finally block because it is static and would
 * otherwise carry over into later tests in the same JVM.
 */
package com.adobe.dpspubs.inspire.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.articlemodel.Dimension;
import com.adobe.dpspubs.inspire.articlemodel.PdfAsset;
import com.adobe.dpspubs.inspire.content.AbstractRenderer;
import com.adobe.dpspubs.inspire.content.RendererFactory;
import com.adobe.dpspubs.inspire.utils.PdfUtils;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The second PDF path (the reader engine) when its native library is absent: it opens no document and the page render fails with the renderer's own error. */
@RunWith(RobolectricTestRunner.class)
public class PdfManagerTest {

    @Test
    public void secondPathWithoutItsNativeLibraryOpensNoDocumentAndFailsTheRender() throws Exception {
        // The relative path is resolved against the working directory, so the test depends on that
        // directory containing it.
        final File pdf = new File("stubs/content-server/edge/content/pdf1/doc.pdf").getAbsoluteFile();
        final PdfManager manager = MainApplication.getApplication().getApplicationGraph().get(PdfManager.class);
        final RendererFactory rendererFactory = MainApplication.getApplication().getApplicationGraph().get(RendererFactory.class);

        // The flag is set before getPdfLibrary is called, so it is in effect when the library is
        // chosen.
        PdfUtils.enableMuPDF = false;
        try {
            final PdfLibrary library = manager.getPdfLibrary();
            assertTrue(library instanceof TetraPdfLibrary);
            // The failed initialization is checked through the log tag PDF, since a library object
            // is still returned.
            assertTrue(ShadowLog.getLogsForTag("PDF").toString(),
                    ShadowLog.getLogsForTag("PDF").toString().contains("PdfLibrary initialization failed."));
            assertNull(library.newPdfDocument(pdf.getPath()));
            // nothing is posted, and nothing fails
            library.postToWorkerThread(new Runnable() {
                @Override
                public void run() {
                    fail("no worker without the engine");
                }
            });

            // A 612 by 792 page, with no extra option and a null last argument; only the render
            // call below is exercised.
            final AbstractRenderer renderer = rendererFactory.rendererForPdfAsset(
                    new PdfAsset(Uri.fromFile(pdf), "doc.pdf#1", 1, new Dimension(612, 792)), false, null);
            // Render runs on a single worker thread and is awaited with get, so any exception it
            // throws arrives wrapped in an ExecutionException.
            final ExecutorService thread = Executors.newSingleThreadExecutor();
            try {
                thread.submit(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        return renderer.render();
                    }
                }).get();
                // Reached only if render returned normally.
                fail("rendered without the engine");
            } catch (ExecutionException e) {
                // The cause must be the renderer's own IllegalArgumentException with its exact
                // message, not some other failure from the missing document.
                assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof IllegalArgumentException);
                assertEquals("Failed to create PdfDocument.", e.getCause().getMessage());
            } finally {
                // The executor is shut down on every path, so its thread does not outlive the
                // test.
                thread.shutdown();
            }
        } finally {
            PdfUtils.enableMuPDF = true;
        }
    }
}
