/*
 * Marks a filtered collection PINNED and persists it as the last step of pinning one collection. A
 * collection that is already pinned is left untouched, with no write.
 */
package com.adobe.dpspubs.inspire.operation.pinning;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.adobe.dpspubs.inspire.model.FilteredCollection.PinState;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationProgress;

/**
 * Sets the pin state of a collection to {@link FilteredCollection.PinState#PINNED}
 */
public class SetPinnedOperation extends Operation<OperationProgress> {

    private final FilteredCollection _collection;
    private final String _collectionId;

    public SetPinnedOperation(FilteredCollection collection) {
        super(true);
        _collection = collection;
        _collectionId = collection.getId();
    }

    @Override
    protected void doWork() throws Throwable {
        // Any other state, including PINNED_WITH_ERROR or an in-progress state, is replaced with
        // PINNED.
        if(!_collection.isPinStateSet(FilteredCollection.PinState.PINNED)) {//Nothing to do if the collection is already pinned
            PinState state = PinState.PINNED;
            DpsLog.v(DpsLogCategory.PINNING, "Setting flag %s on Collection %s",state,_collectionId);
            // Uses the same setPinState call with _key and this as the other pin-state operations,
            // followed by persist.
            _collection.setPinState(_key, this, state);
            _collection.persist();
        }
    }

    @Override
    public String getThreadDescription() {
        return _collectionId;
    }

}
