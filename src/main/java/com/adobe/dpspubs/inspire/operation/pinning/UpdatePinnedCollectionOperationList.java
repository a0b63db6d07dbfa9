/*
 * Operation list that moves a pin from an old filtered collection to a new one in three items:
 * start the old collection's clear-pin-flags operation, pin the new collection through PinManager,
 * then unpin the old collection. Every item reports that it always needs to run, and the pinning
 * item is the only one whose failure is marked non-terminal. _pinManager is filled by member
 * injection rather than the constructor, so it must be injected before the pin or unpin item is
 * submitted.
 */
package com.adobe.dpspubs.inspire.operation.pinning;

import com.adobe.dpspubs.inspire.collectionview.pinning.PinManager;
import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationList;
import com.adobe.dpspubs.inspire.operation.OperationProgress;

import javax.inject.Inject;

/**
 * Helper class for marking one collection pinned and the other not.
 */
public class UpdatePinnedCollectionOperationList extends OperationList {

    private final FilteredCollection _oldCollection;
    private final FilteredCollection _newCollection;
    private final CollectionElement _collectionElement;

    @Inject PinManager _pinManager;

    public UpdatePinnedCollectionOperationList(CollectionElement collectionElement, FilteredCollection newCollection,
            FilteredCollection oldCollection) {
        super();
        _collectionElement = collectionElement;
        _newCollection = newCollection;
        _oldCollection = oldCollection;
    }

    @Override
    protected OperationListItem[] getItems() {
        OperationListItem setUnpinInProgressOnOldCollection = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                return true;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                // May return an existing operation rather than a new one; it is resumed before
                // being returned so the list gets a running operation.
                Operation op = _oldCollection.getOrCreateClearPinFlagsOperation();
                op.resume();
                return op;
            }
        };
        OperationListItem pinNewCollection = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                return true;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                // A failed pin does not count as terminal for the list, unlike the other two
                // items.
                return _pinManager.pinCollection(_collectionElement, _newCollection, false);
            }

            @Override
            public boolean isFailureTerminal() {
                return false;
            }
        };
        OperationListItem unPinOldCollection = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                return true;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                return _pinManager.unpinCollection(_oldCollection);
            }
        };

        // Array order puts flagging the old collection first, pinning the new one second, and
        // unpinning the old one last.
        return new OperationListItem[] {
            setUnpinInProgressOnOldCollection,
            pinNewCollection,
            unPinOldCollection
        };
    }

    @Override
    public String getThreadDescription() {
        // Threads are named after the collection being pinned.
        return _newCollection.getName();
    }
}
