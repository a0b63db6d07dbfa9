package com.adobe.dpspubs.inspire.browseview;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Card;
import com.adobe.dpspubs.inspire.model.CardMatrix;
import com.adobe.dpspubs.inspire.model.CardTemplate;

import java.util.List;

/**
 * Algorithm engine for a grid that has variable sized cards. This algorithm will attempt to
 * layout the matrix with each set of cards, starting at the matrix's next paging index.
 */
public class LayoutAlgorithm {

    /**
     * Main grid layout algorithm which will attempt to layout the matrix with the given cards.
     *
     * @param cardList     List of {@link Card} elements
     * @param islandsList  List of {@link Card} elements that have a preset location
     * @param matrix       grid
     */
    public static void apply(CardMatrix matrix, final List<Card> cardList, final List<Card> islandsList) {
        // Placement of non-island cards begins here; the object is mutated below to advance the
        // search for later 1x1 cards.
        CardMatrix.MatrixIndex startPoint = matrix.getNextPagingIndex();

        // Add all the cards with a set position to the card matrix
        if (islandsList != null) {
            // Islands go in first so that free-flowing cards are laid out around their fixed
            // positions.
            for (Card card : islandsList) {
                if (card.getLocation() == null) {
                    throw new IllegalArgumentException("All island cards must have a preset location");
                }
                matrix.add(card.getLocation().row, card.getLocation().column, card);
            }
        }

        // Place cards in matrix
        if (cardList != null && cardList.size() > 0) {
            // Reads the first element only after the non-empty check above.
            DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Loading %d cards into the browse view matrix. Starting at index %d with element %s",
                    cardList.size(), matrix.getCount(), cardList.get(0).getContentElement().getId());
            for (Card card : cardList) {
                boolean cardPlaced = false;
                CardTemplate template = card.getTemplate();

                if (template == null) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Missing card template for card %s in collection %s.",
                            card.getContentElement().getName(), card.getCollectionElement().getCollection().getName());
                    continue;
                }

                if (template.isShell()) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Attempting to apply layout algorithm using shell Template: " + template.getName());
                    continue;
                }

                // get width of the card and the matrix
                int matrixWidth = matrix.getWidth();
                // A template width of -1 means the card spans the full matrix width.
                int cardWidth = (template.getWidth() == -1) ? matrixWidth : template.getWidth();

                // Such a card could never fit in any row, so it is skipped rather than searched
                // for.
                if (matrixWidth < cardWidth) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, "The card with id %s does not fit in the layout (cardSize: %d, matrixSize: %d)", card.getCollectionElement().getId(), cardWidth, matrixWidth);
                    continue;
                }

                // search coordinates
                int x = startPoint.column;
                int y = startPoint.row;

                // while our card has not been placed, start searching for a fit
                while (!cardPlaced) {
                    // Stops scanning a row once the columns left from x are fewer than the card's
                    // width.
                    for (; x < matrix.getWidth() && matrix.getWidth() - x >= cardWidth; x++) {
                        // if this index slot is empty
                        if (matrix.canFit(y, x, card)) {
                            matrix.add(y, x, card);
                            cardPlaced = true;
                            break;
                        }
                    }
                    // move on to the start of the next row
                    x = 0;
                    // This also runs after a successful placement, so the placed row ends up as y
                    // - 1.
                    y++;
                }

                // 1x1 cards move the start point of the next search to the row they were placed in
                if (cardWidth == 1 && template.getHeight() == 1) {
                    startPoint.row = y - 1;
                    // x still holds the placed column because the loop exited with a break before
                    // x was reset.
                    startPoint.column = x;
                }
            }
            // Called only when at least one card was offered, including when every card was
            // skipped.
            matrix.notifyApplyDone();
        }
    }
}
