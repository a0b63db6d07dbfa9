/*
 * Places cards whose sizes come from anonymous CardTemplates into a CardMatrix with
 * LayoutAlgorithm.apply, then reads each card's location as "[row, column]". A width of -1 gives a
 * card the assertions show spanning the whole row. Islands are cards with preset locations, passed
 * as a separate list, that keep their cells while other cards fill around them. Cards too wide for
 * the matrix, and shell cards, are left with no location. A second apply on the same matrix
 * continues from where the first one stopped.
 */
package com.adobe.dpspubs.inspire.browseview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.model.Card;
import com.adobe.dpspubs.inspire.model.CardMatrix;
import com.adobe.dpspubs.inspire.model.CardTemplate;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.vo.CollectionDescriptor;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Card placement on a browse page: the LayoutAlgorithm filling a CardMatrix with cards of their templates' sizes. */
@RunWith(RobolectricTestRunner.class)
public class LayoutAlgorithmTest {

    /**
     * Each Card wraps a collection element, so the app graph's EntityFactory is needed to create
     * one per card.
     */
    private final EntityFactory _factory = MainApplication.getApplication().getApplicationGraph().get(EntityFactory.class);

    @Test
    public void cardsFillTheRowsInOrderAndSmallCardsFillTheGapsLeftBeforeThem() {
        // Three columns: the 2x2 card leaves one column free beside it in rows 0 and 1.
        CardMatrix matrix = new CardMatrix(3);
        Card big = card(2, 2);
        Card a = card(1, 1);
        Card b = card(1, 1);
        Card wide = card(-1, 1);
        Card c = card(1, 1);
        // A null island list means there are no preset cells.
        LayoutAlgorithm.apply(matrix, Arrays.asList(big, a, b, wide, c), null);

        // the 2x2 card takes the top left, the 1x1s go down the column beside it, the full-width
        // card takes the next row, and the last 1x1 the row after it
        assertEquals("[0, 0]", at(big));
        assertEquals("[0, 2]", at(a));
        assertEquals("[1, 2]", at(b));
        assertEquals("[2, 0]", at(wide));
        assertEquals("[3, 0]", at(c));
        assertSame(big, matrix.get(1, 1));
        assertSame(wide, matrix.get(2, 2));
        assertEquals(5, matrix.getCount());
        assertEquals(4, matrix.getHeight());

        // a later pass goes on from the last 1x1 card's row: a 1x1 fills the gap beside it, a
        // 2-wide card that no longer fits there goes below
        Card d = card(1, 1);
        Card e = card(2, 1);
        LayoutAlgorithm.apply(matrix, Arrays.asList(d, e), null);
        assertEquals("[3, 1]", at(d));
        assertEquals("[4, 0]", at(e));
    }

    @Test
    public void islandsKeepTheirCellsAndCardsThatCannotBeLaidOutAreLeftOut() {
        // Two columns, so a width-3 card can never fit.
        CardMatrix matrix = new CardMatrix(2);
        Card island = card(1, 1);
        CardMatrix islands = new CardMatrix(2);
        islands.add(0, 1, island);  // gives the island its preset location
        Card tooWide = card(3, 1);
        Card shell = card(1, 1, true);
        Card a = card(1, 1);
        Card b = card(2, 1);
        // Trace: the island holds [0, 1]; tooWide (3 > 2 columns) and the shell card are skipped;
        // a takes the free [0, 0] beside the island; the 2-wide b needs a full row and goes to row
        // 1. The count of 3 is island, a and b.
        LayoutAlgorithm.apply(matrix, Arrays.asList(tooWide, shell, a, b), Collections.singletonList(island));

        assertSame(island, matrix.get(0, 1));
        assertEquals("[0, 0]", at(a));
        assertEquals("[1, 0]", at(b));
        assertNull(tooWide.getLocation());
        assertNull(shell.getLocation());
        assertEquals(3, matrix.getCount());

        // an island without a location is refused
        try {
            // Any exception other than IllegalArgumentException, or none at all, fails the test.
            LayoutAlgorithm.apply(new CardMatrix(2), null, Collections.singletonList(card(1, 1)));
            throw new AssertionError("an island without a location was accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    private static String at(Card card) {
        // Only for cards that were placed; a card with no location makes this throw a
        // NullPointerException.
        return "[" + card.getLocation().row + ", " + card.getLocation().column + "]";
    }

    private Card card(int width, int height) {
        return card(width, height, false);
    }

    /** A card of a placeholder collection element, with a template of that size. */
    private Card card(final int width, final int height, final boolean shell) {
        CollectionDescriptor descriptor = new CollectionDescriptor();
        // A random id gives every card its own descriptor, and so its own collection and element.
        descriptor.entityId = java.util.UUID.randomUUID().toString();
        descriptor.selfHref = descriptor.entityId;
        descriptor.name = descriptor.entityId;
        descriptor.isSideloaded = true;
        Collection collection = _factory.getOrCreateFilteredCollection(descriptor);
        CollectionElement element = _factory.createCollectionElementForSideloading(null, collection, 0, 0);
        final CardTemplate template = new CardTemplate() {
            @Override
            public int getWidth() {
                return width;
            }

            @Override
            public int getHeight() {
                return height;
            }

            @Override
            public Boolean isShell() {
                return shell;
            }
        };
        // getTemplate is overridden so the layout sees the width, height and shell flag given
        // above, not a template from content.
        return new Card(element) {
            @Override
            public CardTemplate getTemplate() {
                return template;
            }
        };
    }
}
