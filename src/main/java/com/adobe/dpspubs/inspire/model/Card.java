/*
 * Pairs a CollectionElement with its place in the layout. The template and content are read live
 * from the element on each call, and CardMatrix.add sets the location.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.model.joins.CollectionElement;

/**
 * One card of a browse page: a CollectionElement shown with its CardTemplate. Its location is
 * the top left cell it takes in the CardMatrix, set when the matrix places it.
 */
public class Card {

    private final CollectionElement _collectionElement;
    private CardMatrix.MatrixIndex _location = null;

    public Card(CollectionElement collectionElement) {
        _collectionElement = collectionElement;
    }

    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    public ContentElement<?> getContentElement() {
        return _collectionElement.getContentElement();
    }

    public CardTemplate getTemplate() {
        return _collectionElement.getCardTemplate();
    }

    /**
     * Null until the card is placed in a matrix.
     */
    public CardMatrix.MatrixIndex getLocation() {
        return _location;
    }

    /**
     * Package-private, so only CardMatrix sets it, once per add. CardMatrix.clear does not reset
     * it.
     */
    void setLocation(CardMatrix.MatrixIndex location) {
        _location = location;
    }

    @Override
    public String toString() {
        return "[Card " + _collectionElement + " at " + _location + "]";
    }
}
