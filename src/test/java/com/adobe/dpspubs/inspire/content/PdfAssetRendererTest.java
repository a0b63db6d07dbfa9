/*
 * Opens PDF-backed fixed-layout articles in the launched app and checks what the screen and the
 * log show. In the first test, a valid two-page file is drawn as plain asset views, sampled by
 * colour, and the library keeps that file open across a page turn. In the second, a damaged file
 * and a missing file must each produce an invalid-file log line and a failed-render log line.
 * After that the activity must still be alive, its PdfAssetViews hidden, and the article's splash
 * still shown. Log output is read through Robolectric's ShadowLog, with regular expressions.
 */
package com.adobe.dpspubs.inspire.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.collectionview.Screen;
import com.adobe.dpspubs.inspire.collectionview.view.SplashScreenView;
import com.adobe.dpspubs.inspire.pdf.PdfDocument;
import com.adobe.dpspubs.inspire.pdf.PdfRun;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** Jobs: PDF pages inside a fixed-layout article; a damaged or missing PDF file ends in the errors the code reports, not a crash. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfAssetRendererTest {

    // stubs/content-server/edge/content/pdfpages/pages.pdf: a green and an orange block
    static final int PAGE1 = 0x33a659;
    /**
     * Colours are compared as 0xRRGGBB at the centre of the window.
     */
    static final int PAGE2 = 0xf2b326;

    /**
     * Each test starts from a fresh process state, so no PDF or reading position carries over from
     * another test.
     */
    @Before
    public void setUp() {
        Screen.freshProcess();
    }

    /**
     * Stopped in teardown so a failing test does not leave the server running.
     */
    @After
    public void tearDown() throws Exception {
        AppRun.stopServer();
    }

    @Test
    public void drawsThePdfPagesOfAFixedLayoutArticle() throws Exception {
        AppRun.startServer();
        final CollectionActivity activity = AppRun.launch().get();
        PdfRun.openCard(activity, "PDF Pages in a Fixed Layout");

        // fitted pages are plain asset views, no fit-width PDF views
        assertTrue(PdfRun.pageViews(activity).isEmpty());
        final View decor = activity.getWindow().getDecorView();
        // The centre of the window lies on the fitted first page, so its colour identifies that
        // page.
        assertEquals(PAGE1, Touch.colourAt(activity, decor.getWidth() / 2, decor.getHeight() / 2));
        final PdfDocument document = PdfRun.library().getCurrentPdf();
        // On failure, the message shows the path that was actually opened.
        assertTrue(document.getFilePath(), document.getFilePath().endsWith("/pages.pdf"));
        assertTrue(document.isOpened());

        // a swipe to the left shows the second page of the same file
        Touch.swipe(activity, decor.getWidth() - 40, decor.getHeight() / 2, 40, decor.getHeight() / 2, 300);
        Touch.idle(1000);
        // Extra app run time after the scroll settles, so the second page has finished drawing
        // before its colour is sampled.
        AppRun.runFor(1000);
        assertEquals(PAGE2, Touch.colourAt(activity, decor.getWidth() / 2, decor.getHeight() / 2));
        assertTrue(PdfRun.library().getCurrentPdf().getFilePath().endsWith("/pages.pdf"));
    }

    @Test
    public void aDamagedOrMissingPdfEndsInTheReportedErrorNotACrash() throws Exception {
        AppRun.startServer();
        final CollectionActivity activity = AppRun.launch().get();
        PdfRun.openCard(activity, "A Damaged PDF");

        // both files are reported as invalid, and each page's render fails and is reported
        for (int i = 0; i < 40 && !(reported("PDF", "Invalid PDF file: .*/missing\\.pdf")
                && reported("ARTICLE_VIEW", "Failed to render Asset, lifecycle state: \\w+, Asset: .*/missing\\.pdf#1")); i++) {
            AppRun.runFor(500);
        }
        // On failure, the message shows every log line under the PDF tag.
        assertTrue(ShadowLog.getLogsForTag("PDF").toString(), reported("PDF", "Invalid PDF file: .*/doc\\.pdf"));
        assertTrue(ShadowLog.getLogsForTag("PDF").toString(), reported("PDF", "Invalid PDF file: .*/missing\\.pdf"));
        assertTrue(reported("ARTICLE_VIEW", "Failed to render Asset, lifecycle state: \\w+, Asset: .*/doc\\.pdf#1"));
        assertTrue(reported("ARTICLE_VIEW", "Failed to render Asset, lifecycle state: \\w+, Asset: .*/missing\\.pdf#1"));

        // the app lives on: the article keeps its splash over the two empty pages
        assertFalse(activity.isFinishing());
        final List<PdfAssetView> pages = Touch.find(decor(activity), PdfAssetView.class);
        // Both pages get a view even though neither could render.
        assertEquals(2, pages.size());
        for (PdfAssetView page : pages) {
            assertFalse(page.isShown());
        }
        // True only if some shown splash view's visible text contains the article title; hidden
        // splash views do not count.
        boolean splash = false;
        for (SplashScreenView view : Touch.find(decor(activity), SplashScreenView.class)) {
            splash |= view.isShown() && AppRun.visibleText(view).contains("A Damaged PDF");
        }
        assertTrue(AppRun.visibleText(decor(activity)), splash);
    }

    /**
     * String.matches must match the whole message, which is why the patterns start with .* before
     * the path. Log items with a null message are skipped.
     */
    private static boolean reported(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg != null && item.msg.matches(message)) {
                return true;
            }
        }
        return false;
    }

    private static View decor(CollectionActivity activity) {
        return activity.getWindow().getDecorView();
    }
}
