/*
 * Loads a collection's elements at the given target synchronously inside doWork, then persists the
 * collection so the stored copy includes the newly loaded elements; an exception from either call
 * escapes doWork.
 */
package com.adobe.dpspubs.inspire.operation.collection;

import com.adobe.dpspubs.inspire.collectionview.controller.LoadAtTarget;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.operation.Operation;

public class CollectionLoadElementsOperation extends Operation<Void>
{
    private final Collection _collection;
    private final LoadAtTarget _loadAtTarget;

    public CollectionLoadElementsOperation(Collection collection, LoadAtTarget loadAtTarget)
    {
        super(true);
        _collection = collection;
        _loadAtTarget = loadAtTarget;
    }

    @Override
    protected void doWork() throws Throwable
    {
        _collection.loadAtSync(_loadAtTarget);
        _collection.persist();
    }
}
