/*
 * Occupancy grid for the browse layout. Each row is an array of cellsPerRow Card references, and a
 * card spanning several cells is stored in each of them, so looking up a cell needs no search. A
 * layout pass calls canFit to test a spot, add to place the card, and notifyApplyDone once at the
 * end. All state but the width is transient and is never restored.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Grid of cells, cellsPerRow wide, growing downwards, that the LayoutAlgorithm fills with Cards.
 * A card takes template width x height cells (width -1 is the whole row). Cards are indexed in the
 * order they were added, which is the adapter order of the browse view.
 */
public class CardMatrix implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Must be injected before the first matrix is built, since the field initializer of
     * _cardsAddedSignal calls it.
     */
    @Inject
    static SignalFactory _signalFactory;

    /**
     * A cell of the matrix.
     */
    public static class MatrixIndex implements Serializable {
        private static final long serialVersionUID = 1L;

        public int row;
        public int column;

        public MatrixIndex(int row, int column) {
            this.row = row;
            this.column = column;
        }

        @Override
        public String toString() {
            return "(" + row + "," + column + ")";
        }
    }

    private final int _width;
    /**
     * One array of _width cells per row; a null cell is free.
     */
    private transient List<Card[]> _rows = new ArrayList<Card[]>();
    private transient List<Card> _cards = new ArrayList<Card>();
    /**
     * Maps a card back to its add order, for getCardIndex.
     */
    private transient Map<Card, Integer> _cardIndexes = new HashMap<Card, Integer>();
    /**
     * Returned by reference and moved in place by the LayoutAlgorithm. clear() zeroes it instead
     * of replacing it, so references already held stay valid.
     */
    private transient MatrixIndex _nextPagingIndex = new MatrixIndex(0, 0);
    private transient SignalFactory.SignalImpl<Integer> _cardsAddedSignal = _signalFactory.createSignal();

    public CardMatrix(int cellsPerRow) {
        _width = cellsPerRow;
    }

    public synchronized Card get(int index) {
        return _cards.get(index);
    }

    /**
     * The card covering that cell, or null for an empty cell or one below the last row.
     */
    public synchronized Card get(int row, int column) {
        if (row < 0 || row >= _rows.size() || column < 0 || column >= _width) {
            return null;
        }
        return _rows.get(row)[column];
    }

    public int getWidth() {
        return _width;
    }

    public synchronized int getHeight() {
        return _rows.size();
    }

    public synchronized int getCount() {
        return _cards.size();
    }

    /**
     * -1 for a card that is not in this matrix.
     */
    public synchronized int getCardIndex(Card card) {
        Integer index = _cardIndexes.get(card);
        return index != null ? index : -1;
    }

    /**
     * Dispatched by notifyApplyDone with the index of the last card, once cards have been added.
     */
    public Signal<Integer> getCardsAddedSignal() {
        return _cardsAddedSignal;
    }

    /**
     * Places the card with its top left corner at (row, column), growing the matrix as needed.
     */
    public synchronized void add(int row, int column, Card card) {
        // There is no overlap check; callers test with canFit first, and cells that are already
        // taken get overwritten.
        int width = getCardWidth(card);
        int height = getCardHeight(card);
        // Grows the matrix down to the card's bottom row: a card two rows high at row 3 needs 5
        // rows.
        while (_rows.size() < row + height) {
            _rows.add(new Card[_width]);
        }
        for (int r = row; r < row + height; r++) {
            // Columns past the right edge are dropped instead of throwing.
            for (int c = column; c < column + width && c < _width; c++) {
                _rows.get(r)[c] = card;
            }
        }
        card.setLocation(new MatrixIndex(row, column));
        // The index is the count before adding, so the first card gets 0.
        _cardIndexes.put(card, _cards.size());
        _cards.add(card);
    }

    /**
     * True when every cell the card would take from (row, column) is inside the row and empty.
     */
    public synchronized boolean canFit(int row, int column, Card card) {
        int width = getCardWidth(card);
        int height = getCardHeight(card);
        // Example: with width 4, a card 2 wide at column 3 needs 3 + 2 = 5 > 4, so it does not
        // fit. A full-row card (-1) fits only at column 0.
        if (row < 0 || column < 0 || column + width > _width) {
            return false;
        }
        // Rows that do not exist yet are empty, so space below the last row counts as free.
        for (int r = row; r < row + height && r < _rows.size(); r++) {
            for (int c = column; c < column + width; c++) {
                if (_rows.get(r)[c] != null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The width and the signal are kept.
     */
    public synchronized void clear() {
        _rows.clear();
        _cards.clear();
        _cardIndexes.clear();
        _nextPagingIndex.row = 0;
        _nextPagingIndex.column = 0;
    }

    /**
     * The cell where the next layout pass starts looking for room. The LayoutAlgorithm moves it on
     * in place as it places 1x1 cards.
     */
    public MatrixIndex getNextPagingIndex() {
        return _nextPagingIndex;
    }

    /**
     * Called by the LayoutAlgorithm at the end of a pass.
     */
    public void notifyApplyDone() {
        // With no cards this dispatches -1.
        _cardsAddedSignal.dispatch(getCount() - 1);
    }

    private int getCardWidth(Card card) {
        int width = card.getTemplate().getWidth();
        return width == -1 ? _width : width;
    }

    private int getCardHeight(Card card) {
        // A template height below 1 counts as 1, so every card takes at least one row.
        return Math.max(card.getTemplate().getHeight(), 1);
    }

    /**
     * Cards hold live CollectionElements, so a matrix stored with its Collection is not read back:
     * it resolves to null and the Collection lays its stored elements out again (getMatrix()).
     */
    private Object readResolve() {
        // Every field but _width is transient, so a read-back instance would have no lists anyway.
        return null;
    }
}
