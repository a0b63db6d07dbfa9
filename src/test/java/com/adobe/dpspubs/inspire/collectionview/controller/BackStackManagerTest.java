/*
 * Checks the back stack's bound and order: it pushes thirty distinct positions, each with a null
 * first argument, pops them back newest first, and confirms that clear leaves nothing to pop.
 */
package com.adobe.dpspubs.inspire.collectionview.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.adobe.dpspubs.inspire.model.ScrollPosition;

import org.junit.Test;

/** The back stack of in-collection navigation: last in, first out, at most 27 entries, null when empty. */
public class BackStackManagerTest {

    @Test
    public void popsTheLatestFirstKeepsTheLast27AndIsEmptyAfterClear() {
        BackStackManager backStack = new BackStackManager();
        assertNull(backStack.popFromBackStack());

        // Thirty pushes against a bound of 27 should evict positions 0, 1 and 2, so the loop below
        // pops indices 29 down to 3, which is exactly 27 entries.
        ScrollPosition[] positions = new ScrollPosition[30];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = new TestPosition();
            backStack.pushToBackStack(null, positions[i]);
        }
        // the three oldest entries were dropped
        for (int i = positions.length - 1; i >= 3; i--) {
            assertEquals(positions[i], backStack.popFromBackStack().getArticlePosition());
        }
        assertNull(backStack.popFromBackStack());

        backStack.pushToBackStack(null, positions[0]);
        backStack.clear();
        assertNull(backStack.popFromBackStack());
    }

    /**
     * Equality is identity here, so assertEquals on a popped position passes only for the very
     * object that was pushed, never for an equal-looking copy.
     */
    private static class TestPosition extends ScrollPosition {
        @Override
        public boolean equals(Object in) {
            return in == this;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(this);
        }

        @Override
        public boolean equalsIntervalIndexWindow(ScrollPosition in) {
            return in == this;
        }
    }
}
