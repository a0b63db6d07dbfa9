/*
 * Opens the sample PDF article and taps its links through PdfRun.tapPage, then checks where each
 * link leads. A web link must start the in-app browser with the URL as an extra and leave the
 * scroll position alone. A link to a page must start no activity and instead scroll the article so
 * that page is near the top. Taps go in sequence, and each check depends on where the previous tap
 * left the article.
 */
package com.adobe.dpspubs.inspire.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.InAppBrowserActivity;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.collectionview.Screen;
import com.adobe.dpspubs.inspire.pdf.PdfRun;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job: the links in the sample PDF: a web link opens the in-app browser, a link to a page scrolls the article to it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfAssetViewTest {

    /**
     * A fresh process state for each test, so the article opens at its top.
     */
    @Before
    public void setUp() {
        Screen.freshProcess();
    }

    @After
    public void tearDown() throws Exception {
        AppRun.stopServer();
    }

    @Test
    public void linksGoToTheirPageOrToTheInAppBrowser() throws Exception {
        AppRun.startServer();
        final CollectionActivity activity = AppRun.launch().get();
        PdfRun.openCard(activity, "A PDF Article");
        final List<PdfAssetView> pages = PdfRun.pageViews(activity);
        // One PdfAssetView per page of the file, in page order.
        assertEquals(2, pages.size());
        final PdfAssetView page1 = pages.get(0);
        final PdfAssetView page2 = pages.get(1);

        // "About (web)" on page 1 (page units 316,40 - 535,110): the in-app browser
        PdfRun.tapPage(page1, 612, 425, 75);
        // Robolectric hands back the started activity's intent and removes it, so the later null
        // checks see only later starts.
        final Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(InAppBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8380/about.html", browser.getStringExtra("url"));
        // A top of 0 means the web link did not scroll the article.
        assertEquals(0, PdfRun.top(page1));

        // "Next page" on page 1 (76,40 - 296,110): the article scrolls to page 2
        PdfRun.tapPage(page1, 612, 186, 75);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue("page 1 scrolled off", PdfRun.top(page1) < 0);
        // Page 2 must be within the top quarter of the window, not merely somewhere on screen.
        assertTrue("page 2 on screen", PdfRun.top(page2) >= 0
                && PdfRun.top(page2) < activity.getWindow().getDecorView().getHeight() / 4);

        // "Back to page 1" at the foot of page 2 (316,680 - 535,750): back to the top of page 1
        PdfRun.tapPage(page2, 612, 425, 715);
        assertEquals(0, PdfRun.top(page1));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
