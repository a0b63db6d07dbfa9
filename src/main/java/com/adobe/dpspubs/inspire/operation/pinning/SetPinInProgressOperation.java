/*
 * Moves a filtered collection into an in-progress pin state, silent or not, and persists it,
 * unless the collection is already PINNED.
 */
package com.adobe.dpspubs.inspire.operation.pinning;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.adobe.dpspubs.inspire.model.FilteredCollection.PinState;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationProgress;

/**
 * Sets the pin state of a collection to {@link FilteredCollection.PinState#PIN_IN_PROGRESS} or {@link FilteredCollection.PinState#PIN_IN_PROGRESS_SILENT}
 */
public class SetPinInProgressOperation extends Operation<OperationProgress> {

    private final FilteredCollection _collection;
    private final boolean _isSilent;
    /**
     * The id is captured at construction for logging and the thread description.
     */
    private final String _collectionId;

    public SetPinInProgressOperation(FilteredCollection collection, boolean isSilent) {
        super(true);
        _collection = collection;
        _collectionId = collection.getId();
        _isSilent = isSilent;
    }

    @Override
    protected void doWork() throws Throwable {
        // Any other state, including NONE, PINNED_WITH_ERROR or an existing in-progress state, is
        // overwritten and persisted again.
        if(!_collection.isPinStateSet(FilteredCollection.PinState.PINNED)) {//Sanity check: Don't sneak the collection back to PIN_IN_PROGRESS if it's already pinned
            PinState state;
            if(_isSilent) {
                state = PinState.PIN_IN_PROGRESS_SILENT;
            }
            else{
                state = PinState.PIN_IN_PROGRESS;
            }
            DpsLog.v(DpsLogCategory.PINNING, "Setting flag %s on Collection %s",state,_collectionId);
            // persist follows the change. PinCollectionOperationList's later steps read this state
            // to decide whether to run.
            _collection.setPinState(_key, this, state);
            _collection.persist();
        }
    }

    @Override
    public String getThreadDescription() {
        return _collectionId;
    }

}
