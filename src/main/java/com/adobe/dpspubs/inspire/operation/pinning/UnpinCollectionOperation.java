/*
 * Clears a collection's pin. It sets the pin state to NONE and persists it. It then releases the
 * purge blocks that the collection held on each Purgeable element in its chunks, and on the
 * collection itself. Last, it dismisses the collection's download notification. While the blocks
 * are released one by one, purge operations are held off by registering this operation as a purge
 * operation blocker.
 */
package com.adobe.dpspubs.inspire.operation.pinning;

import com.adobe.dpspubs.inspire.collectionview.pinning.PinUtils;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.adobe.dpspubs.inspire.model.Purgeable;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.operation.purge.PurgeManager;
import com.adobe.dpspubs.inspire.signal.collection.ISignalingPagedChunk;

import java.util.List;

import javax.inject.Inject;

public class UnpinCollectionOperation extends Operation<OperationProgress>
{
    @Inject PurgeManager _purgeManager;

    private final FilteredCollection _collection;
    private final String _collectionId;

    @Inject PinUtils _pinUtils;

    public UnpinCollectionOperation(FilteredCollection collection)
    {
        super(true);

        _collection = collection;
        // The id is read once here and used for the log line and the thread description.
        _collectionId = collection.getId();
    }

    @Override
    protected void doWork() throws Throwable
    {
        DpsLog.v(DpsLogCategory.PINNING, "Clearing pin state on Collection %s", _collectionId);

        _collection.setPinState(_key, this, FilteredCollection.PinState.NONE);
        // The state is persisted before any blocker is released, so the stored state already reads
        // NONE when elements become purgeable.
        _collection.persist();

        // Paired with removePurgeOperationBlocker below, so no purge runs while only some of the
        // element blockers are gone.
        _purgeManager.addPurgeOperationBlocker(this);

        // Only elements in the chunks that the collection's chunk list currently holds are
        // visited.
        List<ISignalingPagedChunk> chunks = _collection.getChunks().getChunks();
        for (ISignalingPagedChunk chunk : chunks)
        {
            List<CollectionElement> collectionElements = chunk.getElements();
            for (CollectionElement collectionElement : collectionElements)
            {
                ContentElement contentElement = collectionElement.getContentElement();
                // Elements that are not Purgeable have no blocker to release and are skipped.
                if (contentElement instanceof Purgeable)
                {
                    _purgeManager.unregisterPurgeBlocker(((Purgeable) contentElement), _collection, true, false);
                }
            }
        }

        // The collection's own block is released after all of its elements, with the collection
        // acting as both target and blocker.
        _purgeManager.unregisterPurgeBlocker(_collection, _collection, true, false);

        _purgeManager.removePurgeOperationBlocker(this);

        _pinUtils.dismissSwipeableDownloadNotification(_collection);
    }

    @Override
    public String getThreadDescription()
    {
        return _collectionId;
    }
}
