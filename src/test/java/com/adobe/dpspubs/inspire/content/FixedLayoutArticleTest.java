/*
 * Launches the app against a local content server, opens the fixed-layout sample article, and
 * drives it with simulated touches through Touch and SampleArticle. It checks, in order: which
 * page is shown (by sampling a pixel's colour), the lifecycle state of an overlay on each page,
 * flinging and springing back between pages, zooming by double tap, and zooming by pinch. Each
 * step starts from where the step before it left the pages, so the order of steps matters.
 */
package com.adobe.dpspubs.inspire.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle.LifecycleState;
import com.adobe.dpspubs.inspire.content.overlays.IOverlayView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job: the fixed-layout sample article, opened from its card, shows its pages, snaps page to page and zooms. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FixedLayoutArticleTest {

    /**
     * Colours are compared as 0xRRGGBB, since Touch.colourAt masks away alpha.
     */
    static final int PAGE1 = 0xc8e6c9;
    static final int PAGE2 = 0xbbdefb;

    /**
     * The server started in the test is stopped even when an assertion fails, so the next test can
     * start its own.
     */
    @After
    public void tearDown() throws Exception {
        AppRun.stopServer();
    }

    @Test
    public void pagesScrollSnapAndZoom() throws Exception {
        // The server is started before the launch because the app reads the article's content from
        // it.
        AppRun.startServer();
        final CollectionActivity activity = AppRun.launch().get();
        final ScrollView2D pages = SampleArticle.open(activity);
        assertNotNull("the article's pages", pages);
        // At least two CrossfadeViews means the page in view and its neighbour have both been
        // built.
        assertTrue("pages in view and near", Touch.find(pages, CrossfadeView.class).size() >= 2);
        assertEquals(PAGE1, Touch.colourAt(pages, 230, 300));
        // The overlays of the page in view are in view, those of the next page loaded beside it.
        final IContentLifecycle image = ((IOverlayView) SampleArticle.overlayAt(pages, 40, 160)).getLifecycleDelegate();
        final IContentLifecycle sequence = ((IOverlayView) SampleArticle.overlayAt(pages, 808, 560)).getLifecycleDelegate();
        assertEquals(LifecycleState.IN_VIEW, image.getLifecycleState());
        assertEquals(LifecycleState.FAR, sequence.getLifecycleState());

        // A quick swipe flings to the next page and comes to rest on it.
        final int[] centre = Touch.centre(pages);
        final int pageWidth = pages.getWidth();
        // This moves 120 px in 80 ms, which is quick enough to end in a fling.
        Touch.swipe(activity, centre[0] + 60, centre[1], centre[0] - 60, centre[1], 80);
        Touch.idle(1000);
        // A scroll of exactly one page width shows the fling stopped on the second page rather
        // than between pages.
        assertEquals(pageWidth, pages.getScrollX());
        assertEquals(PAGE2, Touch.colourAt(pages, 230, 300));
        assertEquals(LifecycleState.FAR, image.getLifecycleState());
        assertEquals(LifecycleState.IN_VIEW, sequence.getLifecycleState());

        // A slow drag less than half a page springs back to the page.
        Touch.swipe(activity, centre[0] - 40, centre[1], centre[0] + 40, centre[1], 1500);
        // 80 px over 1500 ms gives no fling, and the distance is under half a page, so the pages
        // must return to one page width.
        Touch.idle(1000);
        assertEquals(pageWidth, pages.getScrollX());

        // A double tap zooms in twice, a second one goes back; a pinch zooms by its spread.
        final float pageScale = pages.getEffectiveScale();
        Touch.doubleTap(activity, centre[0], centre[1]);
        assertEquals(pageScale * 2, pages.getEffectiveScale(), 0.001f);
        // Zooming around the centre of the second page moves the left edge further into that page.
        assertTrue("zoomed into page 2", pages.getScrollX() > pageWidth);
        Touch.doubleTap(activity, centre[0], centre[1]);
        Touch.idle(1000);
        assertEquals(pageScale, pages.getEffectiveScale(), 0.001f);
        assertEquals(pageWidth, pages.getScrollX());

        // (The gesture detector keeps the first few pixels of a spread as slop.)
        Touch.pinch(activity, centre[0], centre[1], 200, 1.5f);
        assertTrue("pinched in", pages.getEffectiveScale() > pageScale * 1.2f
                && pages.getEffectiveScale() <= pageScale * 1.5f);
        // Pinching out stops at the page's own scale and comes to rest on the page.
        Touch.idle(500);
        // (Its first finger keeps off the left edge, where a swipe opens the drawer.)
        Touch.pinch(activity, centre[0] + 30, centre[1], 280, 0.5f);
        // The span shrinks from 280 to 140, which would halve the scale, but the scale is clamped
        // at the page scale and the pages snap back to one page width.
        Touch.idle(1000);
        assertEquals(pageScale, pages.getEffectiveScale(), 0.001f);
        assertEquals(pageWidth, pages.getScrollX());
    }
}
