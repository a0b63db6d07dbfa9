/*
 * Runs the app against AppRun's local server and tests two bindings on the sample article's first
 * page between the multi-state overlay and a button. The button's look follows the overlay's
 * state, and the button's click drives that state. Swipes step the states while the button's
 * centre colour is sampled. A tap then runs the click's action sequence, which is checked partway
 * through and again after it ends.
 */
package com.adobe.dpspubs.inspire.content.overlays.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.content.SampleArticle;
import com.adobe.dpspubs.inspire.content.ScrollView2D;
import com.adobe.dpspubs.inspire.content.Touch;
import com.adobe.dpspubs.inspire.content.overlays.MultiStateOverlayView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Overlay bindings: a match binding selecting a button, and a click running a sequence of actions on another overlay. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayBindingsTest {

    /**
     * Centre colours of the button when unselected and when selected.
     */
    private static final int NORMAL = 0xffffff;
    private static final int SELECTED = 0xff5722;

    @After
    public void tearDown() throws Exception {
        AppRun.stopServer();
    }

    @Test
    public void matchBindingsAndActionSequences() throws Exception {
        AppRun.startServer();
        final CollectionActivity activity = AppRun.launch().get();
        final ScrollView2D pages = SampleArticle.open(activity);
        assertNotNull("the article's pages", pages);
        final MultiStateOverlayView states = (MultiStateOverlayView) SampleArticle.overlayAt(pages, 40, 400);
        final View button = SampleArticle.overlayAt(pages, 520, 470);
        assertEquals("A", states.getCurrentStateName());
        assertEquals(NORMAL, Touch.colourAt(button, button.getWidth() / 2, button.getHeight() / 2));

        // The button is selected while the states show B.
        final int[] centre = Touch.centre(states);
        // A leftward swipe steps the states from A to B.
        Touch.swipe(activity, centre[0] + 40, centre[1], centre[0] - 40, centre[1], 60);
        Touch.idle(1000);
        assertEquals("B", states.getCurrentStateName());
        assertEquals(SELECTED, Touch.colourAt(button, button.getWidth() / 2, button.getHeight() / 2));
        // The same swipe again steps from B back to A, and the button loses its selection.
        Touch.swipe(activity, centre[0] + 40, centre[1], centre[0] - 40, centre[1], 60);
        Touch.idle(1000);
        assertEquals("A", states.getCurrentStateName());
        assertEquals(NORMAL, Touch.colourAt(button, button.getWidth() / 2, button.getHeight() / 2));

        // Its click runs B, half a second's sleep, then A, in that order.
        Touch.tap(button);
        // 200 ms in, the first action has run and the half-second sleep has not yet ended, so the
        // states show B.
        AppRun.runFor(200);
        assertEquals("B", states.getCurrentStateName());
        assertEquals(SELECTED, Touch.colourAt(button, button.getWidth() / 2, button.getHeight() / 2));
        // Another 1000 ms brings the total to 1200, past the sleep, so the final action has set A.
        // The idle lets the button redraw before its colour is sampled.
        AppRun.runFor(1000);
        Touch.idle(1000);
        assertEquals("A", states.getCurrentStateName());
        assertEquals(NORMAL, Touch.colourAt(button, button.getWidth() / 2, button.getHeight() / 2));
    }
}
