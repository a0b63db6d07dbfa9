/*
 * Runs the app with Robolectric's native graphics so the PDF pages are really drawn. It opens the
 * sample PDF article and measures the laid-out page views against the page's 612 by 792 shape. In
 * portrait there is one view per page, and the test swipes through them with simulated touches. In
 * landscape each page is cut into halves of 396 units, and a link in the last half is tapped to
 * jump back to page 1. Pixel colours sampled inside the views tell which page is drawn.
 */
package com.adobe.dpspubs.inspire.collectionview.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.collectionview.Screen;
import com.adobe.dpspubs.inspire.content.PdfAssetView;
import com.adobe.dpspubs.inspire.content.Touch;
import com.adobe.dpspubs.inspire.pdf.MuPdfDocument;
import com.adobe.dpspubs.inspire.pdf.MuPdfLibrary;
import com.adobe.dpspubs.inspire.pdf.PdfDocument;
import com.adobe.dpspubs.inspire.pdf.PdfLibrary;
import com.adobe.dpspubs.inspire.pdf.PdfRun;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job: the sample PDF article opened from its card, read at the screen's width page to page; the sub-pages of pages taller than the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfFitWidthArticleContentViewControllerTest {

    // The sample PDF (stubs/content-server/edge/content/pdf1/doc.pdf): two 612 x 792 pages, a red
    // and a blue block
    static final int PAGE1 = 0xe64d40;
    /**
     * These are RGB values with no alpha byte, and the assertions compare them directly with what
     * Touch.colourAt returns.
     */
    static final int PAGE2 = 0x4073e6;

    @Before
    public void setUp() {
        Screen.freshProcess();
    }

    @After
    public void tearDown() throws Exception {
        AppRun.stopServer();
    }

    @Test
    public void opensThePdfArticleAtScreenWidthAndScrollsPageToPage() throws Exception {
        AppRun.startServer();
        final CollectionActivity activity = AppRun.launch().get();
        PdfRun.openCard(activity, "A PDF Article");

        // two pages, each as wide as the screen and as high as its shape gives, one gap apart
        final int screenWidth = activity.getWindow().getDecorView().getWidth();
        final List<PdfAssetView> pages = PdfRun.pageViews(activity);
        assertEquals(2, pages.size());
        final PdfAssetView page1 = pages.get(0);
        final PdfAssetView page2 = pages.get(1);
        assertEquals(screenWidth, page1.getWidth());
        assertEquals(screenWidth, page2.getWidth());
        // The height is the width scaled by 792/612 and rounded, and a one-pixel delta absorbs the
        // rounding. For a screen 1080 wide, 1080 × 792 / 612 ≈ 1397.6, so the expected height is
        // 1398 ± 1.
        assertEquals(Math.round(screenWidth * 792f / 612f), page1.getHeight(), 1);
        assertEquals(0, PdfRun.top(page1));
        final int gap = PdfRun.top(page2) - PdfRun.top(page1) - page1.getHeight();
        assertTrue("a small gap between the pages: " + gap, gap > 0 && gap < 20);

        // each page is drawn from the PDF file by the MuPDF path
        assertEquals(PAGE1, Touch.colourAt(page1, screenWidth / 2, page1.getHeight() / 2));
        final PdfLibrary library = PdfRun.library();
        assertTrue(library instanceof MuPdfLibrary);
        final PdfDocument document = library.getCurrentPdf();
        assertTrue(document instanceof MuPdfDocument);
        assertTrue(document.isOpened());
        assertTrue(document.getFilePath(), document.getFilePath().endsWith("/doc.pdf"));

        // swipes up scroll to page 2, where the article ends at the foot of the screen
        final int screenHeight = activity.getWindow().getDecorView().getHeight();
        for (int i = 0; i < 2; i++) {
            // Each swipe drags from three quarters to one quarter of the height over 300 ms, then
            // idles a second. Two such swipes must reach the end of this two-page article.
            Touch.swipe(activity, screenWidth / 2, screenHeight * 3 / 4, screenWidth / 2, screenHeight / 4, 300);
            Touch.idle(1000);
        }
        assertTrue("page 1 scrolled off", PdfRun.top(page1) + page1.getHeight() < screenHeight / 4);
        // The bottom of page 2 must sit exactly on the bottom of the screen, so scrolling stops at
        // the article's end rather than past it.
        assertEquals(screenHeight, PdfRun.top(page2) + page2.getHeight());
        assertEquals(PAGE2, Touch.colourAt(page2, screenWidth / 2, page2.getHeight() / 2));

        // swipes down back to the top of page 1
        for (int i = 0; i < 2; i++) {
            Touch.swipe(activity, screenWidth / 2, screenHeight / 4, screenWidth / 2, screenHeight * 3 / 4, 300);
            Touch.idle(1000);
        }
        assertEquals(0, PdfRun.top(page1));
        assertEquals(PAGE1, Touch.colourAt(page1, screenWidth / 2, page1.getHeight() / 2));
    }

    /**
     * In landscape a page is taller than the screen: it is laid out in sub-pages, each as wide as
     * the screen, and a link in a lower sub-page is found where it shows.
     */
    @Test
    @Config(qualifiers = "land")
    public void splitsPagesTallerThanTheScreenIntoSubPagesWithTheirLinks() throws Exception {
        AppRun.startServer();
        final CollectionActivity activity = AppRun.launch().get();
        PdfRun.openCard(activity, "A PDF Article");

        final int screenWidth = activity.getWindow().getDecorView().getWidth();
        final int screenHeight = activity.getWindow().getDecorView().getHeight();
        // The scale maps PDF units to pixels at screen width. In landscape 792 × scale must exceed
        // the screen height, which is the case this test is about.
        final float scale = screenWidth / 612f;
        assertTrue("a page is taller than the screen", 792 * scale > screenHeight);

        // page 1 in two halves, one under the other, and the top half of page 2 below them
        List<PdfAssetView> views = PdfRun.pageViews(activity);
        assertEquals(3, views.size());
        for (PdfAssetView view : views) {
            assertEquals(screenWidth, view.getWidth());
            // Each view is half a page, so 396 units, which in pixels is 396 × scale, within one
            // pixel.
            assertEquals(396 * scale, view.getHeight(), 1);
        }
        assertEquals(0, PdfRun.top(views.get(0)));
        assertEquals(views.get(0).getHeight(), PdfRun.top(views.get(1)), 1);
        // The comparison is strict because a gap separates page 1's lower half from page 2, while
        // the two halves of page 1 touch.
        assertTrue(PdfRun.top(views.get(2)) > PdfRun.top(views.get(1)) + views.get(1).getHeight());
        assertEquals(PAGE1, Touch.colourAt(views.get(0), screenWidth / 2, views.get(0).getHeight() * 3 / 4));

        // scrolled to the end: the lower half of page 2 holds "Back to page 1" (316,680 - 535,750)
        PdfAssetView lowerHalf = null;
        // Swipes at most ten times, stopping once the last view's bottom is on screen. The view
        // list is re-read after every swipe so the last element is the current one.
        for (int i = 0; i < 10 && (lowerHalf == null || PdfRun.top(lowerHalf) + lowerHalf.getHeight() > screenHeight); i++) {
            Touch.swipe(activity, screenWidth / 2, screenHeight * 3 / 4, screenWidth / 2, screenHeight / 4, 300);
            Touch.idle(1000);
            views = PdfRun.pageViews(activity);
            lowerHalf = views.get(views.size() - 1);
        }
        assertEquals("the article ends with the lower half of page 2", screenHeight, PdfRun.top(lowerHalf) + lowerHalf.getHeight(), 1);
        // 715 lies inside the link's vertical range of 680 to 750. Subtracting 396, the height of
        // the upper half, gives 319, the same point measured from the top of the lower half. 425
        // lies inside the link's horizontal range of 316 to 535.
        PdfRun.tapPage(lowerHalf, 612, 425, 715 - 396);

        views = PdfRun.pageViews(activity);
        assertEquals(0, PdfRun.top(views.get(0)));
        // The tap must have jumped back, leaving page 1's upper half at the top of the screen.
        assertEquals(PAGE1, Touch.colourAt(views.get(0), screenWidth / 2, views.get(0).getHeight() * 3 / 4));
    }
}
