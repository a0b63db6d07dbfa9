/*
 * Records that pinning a collection failed by setting PINNED_WITH_ERROR and persisting it.
 * PinCollectionOperationList starts this operation and waits for it when a download step fails
 * with a non-recoverable distribution error.
 */
package com.adobe.dpspubs.inspire.operation.pinning;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.adobe.dpspubs.inspire.model.FilteredCollection.PinState;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationProgress;

/**
 * Sets the pin state of a collection to {@link FilteredCollection.PinState#PINNED_WITH_ERROR}
 */
public class SetPinnedWithErrorOperation extends Operation<OperationProgress> {

    private final FilteredCollection _collection;
    private final String _collectionId;

    public SetPinnedWithErrorOperation(FilteredCollection collection) {
        super(true);
        _collection = collection;
        _collectionId = collection.getId();
    }

    @Override
    protected void doWork() throws Throwable {
        // A PINNED collection is overwritten here too, unlike in SetPinInProgressOperation, which
        // leaves PINNED alone.
        if(!_collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR)) {//Sanity check: Don't repeatedly re-persist
            PinState state = PinState.PINNED_WITH_ERROR;
            DpsLog.v(DpsLogCategory.PINNING, "Setting flag %s on Collection %s",state,_collectionId);
            // persist follows so the error state is stored, and on a later pin attempt
            // setPinInProgress treats it as eligible for a retry.
            _collection.setPinState(_key, this, state);
            _collection.persist();
        }
    }

    @Override
    public String getThreadDescription() {
        return _collectionId;
    }

}
