/*
 * Resets a filtered collection's pin state to none and saves the collection, logging the
 * collection id first; that id, captured at construction, also names the operation's thread.
 */
package com.adobe.dpspubs.inspire.operation.pinning;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationProgress;

public class ClearPinFlagsOperation extends Operation<OperationProgress> {
    private final String _collectionId;
    private final FilteredCollection _collection;

    public ClearPinFlagsOperation(FilteredCollection collection){
        super(true);
        _collection = collection;
        _collectionId = collection.getId();
    }

    @Override
    protected void doWork() throws Throwable {
        DpsLog.v(DpsLogCategory.PINNING, "Clearing pin state on Collection %s", _collectionId);
        // The pin state changes only in memory here, and persist on the next line writes it out;
        // an exception from either call ends doWork.
        _collection.setPinState(_key, this, FilteredCollection.PinState.NONE);
        _collection.persist();
    }

    @Override
    public String getThreadDescription() {
        return _collectionId;
    }
}
