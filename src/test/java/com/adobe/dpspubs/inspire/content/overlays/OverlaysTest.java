/*
 * Walks through the sample article's first two pages with the app running against AppRun's local
 * server. Each overlay is found by position with SampleArticle.overlayAt, driven with Touch taps
 * and swipes, and checked by its state or by a colour Touch samples from it. After every gesture
 * the pager's scroll is checked to show the overlay took the gesture rather than the page. The
 * steps depend on each other: the multi-state overlay is returned to A before the link and the
 * page turn, and page 2's overlays are looked up only after the turn lands.
 */
package com.adobe.dpspubs.inspire.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.InAppBrowserActivity;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.content.SampleArticle;
import com.adobe.dpspubs.inspire.content.ScrollView2D;
import com.adobe.dpspubs.inspire.content.Touch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job: the sample article's image, multi-state, button, hyperlink, pan-zoom, scrollable frame and image sequence overlays. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlaysTest {

    @After
    public void tearDown() throws Exception {
        AppRun.stopServer();
    }

    @Test
    public void overlaysShowAndAnswerTheirControls() throws Exception {
        AppRun.startServer();
        final CollectionActivity activity = AppRun.launch().get();
        final ScrollView2D pages = SampleArticle.open(activity);
        assertNotNull("the article's pages", pages);

        // Page 1: the image overlay shows its image.
        assertEquals(0xe91e63, Touch.colourAt(SampleArticle.overlayAt(pages, 40, 160), 40, 40));

        // The multi-state overlay: a swipe across it shows the next state and leaves the page be;
        // the button's "nextstate" action steps on (round to the first state).
        final MultiStateOverlayView states = (MultiStateOverlayView) SampleArticle.overlayAt(pages, 40, 400);
        // Before any gesture the multi-state overlay shows its first state, A.
        assertEquals("A", states.getCurrentStateName());
        assertEquals(0xff9800, Touch.colourAt(states, 60, 40));
        final int[] centre = Touch.centre(states);
        // A leftward swipe, from 40 right of the centre to 40 left of it, steps to the next state.
        Touch.swipe(activity, centre[0] + 40, centre[1], centre[0] - 40, centre[1], 60);
        Touch.idle(1000);
        assertEquals("B", states.getCurrentStateName());
        assertEquals(0x00bcd4, Touch.colourAt(states, 60, 40));
        // A scroll of 0 means the pager stayed on page 1, so the overlay alone took the swipe.
        assertEquals(0, pages.getScrollX());
        Touch.tap(SampleArticle.overlayAt(pages, 380, 470));
        // The button's action runs after the tap is handled, so the app is run for a while before
        // the state is read.
        AppRun.runFor(300);
        Touch.idle(1000);
        // From B, nextstate comes back to A.
        assertEquals("A", states.getCurrentStateName());
        assertEquals(0xff9800, Touch.colourAt(states, 60, 40));

        // The hyperlink opens its page in the in-app browser.
        Touch.tap(SampleArticle.overlayAt(pages, 40, 40));
        AppRun.runFor(300);
        // Robolectric records the activity start instead of launching it, so the intent is read
        // back here.
        final Intent browser = shadowOf(activity).getNextStartedActivity();
        assertNotNull("the link opened", browser);
        assertEquals(InAppBrowserActivity.class.getName(), browser.getComponent().getClassName());
        // The url extra carries the link's address on the local test server.
        assertEquals("http://127.0.0.1:8380/about.html", browser.getStringExtra("url"));

        SampleArticle.nextPage(pages);
        // One page turn scrolls the pager by exactly one page width.
        assertEquals(pages.getWidth(), pages.getScrollX());

        // Page 2: the pan-zoom image starts on its top left quarter; a tap lets it pan.
        final ScrollView2D pan = (ScrollView2D) SampleArticle.overlayAt(pages, 808, 40);
        Touch.tap(pan);
        // After the tap the pan-zoom's content view is visible, and its centre shows the first
        // colour.
        assertEquals(View.VISIBLE, pan.getContentView().getVisibility());
        assertEquals(0xe53935, Touch.colourAt(pan, pan.getWidth() / 2, pan.getHeight() / 2));
        final int[] panCentre = Touch.centre(pan);
        // Dragging leftward from 50 right of centre to 60 left of it moves the image so a
        // different region sits under the centre.
        Touch.swipe(activity, panCentre[0] + 50, panCentre[1], panCentre[0] - 60, panCentre[1], 1000);
        Touch.idle(500);
        assertEquals(0x43a047, Touch.colourAt(pan, pan.getWidth() / 2, pan.getHeight() / 2));
        // The pager has not moved, so the pan-zoom kept the drag.
        assertEquals(pages.getWidth(), pages.getScrollX());

        // The scrollable frame scrolls its second image into view.
        final ScrollView2D frame = (ScrollView2D) SampleArticle.overlayAt(pages, 808, 300);
        assertEquals(0x8d6e63, Touch.colourAt(frame, frame.getWidth() / 2, frame.getHeight() / 2));
        final int[] frameCentre = Touch.centre(frame);
        // The same leftward swipe over the scrollable frame brings its second image under the
        // centre.
        Touch.swipe(activity, frameCentre[0] + 50, frameCentre[1], frameCentre[0] - 50, frameCentre[1], 60);
        Touch.idle(2000);
        assertEquals(0xff7043, Touch.colourAt(frame, frame.getWidth() / 2, frame.getHeight() / 2));
        assertEquals(pages.getWidth(), pages.getScrollX());

        // The image sequence shows the page under it until a drag turns it through its frames.
        // (Drags start clear of the left edge, where a swipe opens the drawer.)
        final ImageSequenceOverlayView sequence = (ImageSequenceOverlayView) SampleArticle.overlayAt(pages, 808, 560);
        final int[] sequenceCentre = Touch.centre(sequence);
        // Unlike the other swipes this drag goes rightward, from 10 left of centre to 50 right of
        // it.
        Touch.swipe(activity, sequenceCentre[0] - 10, sequenceCentre[1], sequenceCentre[0] + 50, sequenceCentre[1], 1000);
        AppRun.runFor(500);
        Touch.idle(100);
        // Frame colours in order, indexed by the drawn frame, so the check holds for whichever
        // later frame the drag reached. An index of 3 or more would throw instead.
        final int[] frames = {0x3f51b5, 0x7cb342, 0xffc107};
        assertTrue("a frame after the first", sequence.getCurrentDrawnFrame() >= 1);
        assertEquals(frames[sequence.getCurrentDrawnFrame()], Touch.colourAt(sequence, 40, 40));
    }
}
