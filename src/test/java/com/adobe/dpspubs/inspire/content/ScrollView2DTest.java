/*
 * Exercises ScrollView2D directly, calling its gesture methods rather than sending touches. The
 * static chunkIndex rules are checked with plain numbers. The chunk indexes and scroll positions
 * of a live view are checked at scale 1 and 0.5, along with when scroll changes are reported.
 * Drags and flings are checked to settle on a chunk unless the view is zoomed in. A listener
 * records every reported scroll position and every scroll-end direction, and the assertions read
 * the latest entries.
 */
package com.adobe.dpspubs.inspire.content;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.adobe.dpspubs.inspire.collectionview.gesture.OnGestureListener.ScrollDescriptor;
import com.adobe.dpspubs.inspire.collectionview.gesture.OnGestureListener.Vector2D;
import com.adobe.dpspubs.inspire.content.ScrollView2D.Direction;
import com.adobe.dpspubs.inspire.content.ScrollView2D.SnappingType;
import com.adobe.dpspubs.inspire.content.ScrollView2D.ViewportRegion;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** ScrollView2D's rules: the chunk each viewport region is on, snapping after drags and flings, positions in unscaled units. */
@RunWith(RobolectricTestRunner.class)
public class ScrollView2DTest {

    private ScrollView2D _view;
    /**
     * Each entry holds a reported left and top, which are in unscaled units as the half-scale
     * check shows.
     */
    private final List<int[]> _scrolls = new ArrayList<int[]>();
    /**
     * The horizontal direction of each finished scroll, newest last.
     */
    private final List<Direction> _ends = new ArrayList<Direction>();

    /** A 100x100 view over three 100x100 chunks side by side, snapping horizontally. */
    @Before
    public void setUp() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A null attribute set, so the view takes only what setDimensionsOfScrollableContent gives
        // it.
        _view = new ScrollView2D(activity, null);
        _view.setDimensionsOfScrollableContent(SnappingType.HORIZONTAL_ONLY, 100, 3f, 100, 1f, true);
        _view.addScrollListener(new ScrollView2D.ScrollListener() {
            @Override
            public void onScrollChanged(View scrollView, int l, int t, int oldl, int oldt) {
                _scrolls.add(new int[] {l, t});
            }

            @Override
            public void onScrollEnd(Direction horizontalDirection, Direction verticalDirection) {
                _ends.add(horizontalDirection);
            }
        });
        // Attached to a window, so its animations run.
        final FrameLayout root = new FrameLayout(activity);
        root.addView(_view, new FrameLayout.LayoutParams(100, 100));
        activity.setContentView(root);
        // Lets layout and the first draw happen before any test acts.
        Touch.idle(100);
    }

    /** A drag by dx pixels, then the finger lifts (fling velocity 0 means it lifts at rest). */
    private void drag(int dx, float flingVelocity) {
        final MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0);
        // The down resets the gesture's start point, which a fling measures its one chunk from.
        _view.onDown(down);
        // canScroll returns null when the view will not move by this vector, and then no scroll is
        // applied.
        final ScrollDescriptor descriptor = _view.canScroll(new Vector2D(dx, 0));
        if (descriptor != null) {
            _view.doScroll(descriptor.delta, new Vector2D(dx, 0), descriptor);
        }
        final MotionEvent up = MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 50 - dx, 50, 0);
        // A zero velocity skips onFling. When onFling does not take the gesture, onUp settles the
        // view.
        if (flingVelocity == 0 || !_view.onFling(down, up, flingVelocity, 0)) {
            _view.onUp(up);
        }
        // Gives the settling animation time to finish before the position is read.
        Touch.idle(1000);
    }

    @Test
    public void viewportRegionsNameTheChunksInView() {
        // On a boundary the right edge is still on the chunk at the left edge.
        assertEquals(0, ScrollView2D.chunkIndex(ViewportRegion.LEFT, 0, 100, 100));
        assertEquals(0, ScrollView2D.chunkIndex(ViewportRegion.RIGHT, 0, 100, 100));
        assertEquals(1, ScrollView2D.chunkIndex(ViewportRegion.LEFT, 100, 100, 100));
        // A rounding error short of a boundary counts as on it.
        assertEquals(1, ScrollView2D.chunkIndex(ViewportRegion.LEFT, 99.99999f, 100, 100));
        assertEquals(0, ScrollView2D.chunkIndex(ViewportRegion.RIGHT, 0.00001f, 100, 100));
        // Between boundaries the edges are on two chunks and the middle on the one holding it.
        assertEquals(0, ScrollView2D.chunkIndex(ViewportRegion.LEFT, 40, 100, 100));
        assertEquals(1, ScrollView2D.chunkIndex(ViewportRegion.RIGHT, 40, 100, 100));
        // The middle of 40 to 140 is 90, in chunk 0; for 60 to 160 the middle is 110, in chunk 1.
        assertEquals(0, ScrollView2D.chunkIndex(ViewportRegion.INNER_HORIZONTAL, 40, 100, 100));
        assertEquals(1, ScrollView2D.chunkIndex(ViewportRegion.INNER_VERTICAL, 60, 100, 100));
        // A viewport narrower than a chunk: the right edge never comes before the left one.
        assertEquals(2, ScrollView2D.chunkIndex(ViewportRegion.RIGHT, 200, 50, 100));
        // With a chunk size of 0, the expected index is 0.
        assertEquals(0, ScrollView2D.chunkIndex(ViewportRegion.TOP, 0, 100, 0));

        // In the view: clamped to the chunks that exist, and in unscaled units at any scale.
        _view.scrollToScaledPosition(150, 0, false, true);
        assertEquals(1, _view.getChunkIndex(ViewportRegion.LEFT));
        assertEquals(2, _view.getChunkIndex(ViewportRegion.RIGHT));
        assertEquals(0, _view.getChunkIndex(ViewportRegion.BOTTOM));
        _view.setScalingFactor(0.5f, 0.5f, null, true);
        // At scale 0.5, a scaled position of 100 is scrollX 50, while the chunk indexes and the
        // listener use the unscaled 100.
        _view.scrollToScaledPosition(100, 0, false, true);
        assertEquals(50, _view.getScrollX());
        assertEquals(1, _view.getChunkIndex(ViewportRegion.LEFT));
        // At half scale the 100 pixel view shows two chunks.
        assertEquals(2, _view.getChunkIndex(ViewportRegion.RIGHT));
        assertEquals(100, _scrolls.get(_scrolls.size() - 1)[0]);
    }

    @Test
    public void positionsAreReportedEvenWhenTheViewIsAlreadyThere() {
        // A scroll to where the view already is still reports once.
        _view.scrollToScaledPosition(0, 0, false, true);
        assertEquals(1, _scrolls.size());
        // Not when asked to stay quiet.
        _view.scrollToScaledPosition(100, 0, false, false);
        assertEquals(100, _view.getScrollX());
        assertEquals(1, _scrolls.size());
    }

    @Test
    public void dragsAndFlingsComeToRestOnAChunk() {
        // A short drag springs back, a drag past half way goes on to the next chunk.
        drag(30, 0);
        assertEquals(0, _view.getScrollX());
        // 60 passes half way, so the view settles at 100 and the recorded end direction is RIGHT.
        drag(60, 0);
        assertEquals(100, _view.getScrollX());
        assertEquals(Direction.RIGHT, _ends.get(_ends.size() - 1));
        // A fling moves one chunk from where the gesture started, however fast.
        drag(10, -20000);
        assertEquals(200, _view.getScrollX());
        drag(-10, 20000);
        assertEquals(100, _view.getScrollX());
        assertEquals(Direction.LEFT, _ends.get(_ends.size() - 1));
        // Not past the last chunk.
        drag(60, 0);
        // From 200 the fling would pass the third chunk, so the view stays at 200.
        drag(10, -20000);
        assertEquals(200, _view.getScrollX());

        // Zoomed in, the content does not snap.
        _view.scrollToScaledPosition(0, 0, false, true);
        _view.setScalingLimits(1f, 4f, 1f, false);
        // setScalingLimits has just allowed up to 4x, and a double tap doubles the scale from 1 to
        // 2.
        _view.onDoubleTap(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(2f, _view.getEffectiveScale(), 0.001f);
        drag(30, 0);
        // At 2x the view stops wherever the drag left it.
        assertEquals(30, _view.getScrollX());
        // Back at the default zoom (keeping the same content at the left edge) it snaps again.
        _view.setScaleToDefault();
        // scrollX 30 at 2x is 15 unscaled, and at 1x that same content sits at scrollX 15.
        assertEquals(15, _view.getScrollX());
        drag(10, 0);
        // 15+10 gives 25, which is less than half a chunk, so the view springs back to 0.
        assertEquals(0, _view.getScrollX());
    }
}
