/*
 * Keeps a collection and a factory so that a collection-wide shared resource check can be built on
 * demand. create asks the factory for a fresh operation on each call, and the collection's name
 * labels the request in logs.
 */
package com.adobe.dpspubs.inspire.operation.update;

import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationCreator;
import com.adobe.dpspubs.inspire.operation.OperationFactory;

/**
 * Creator for a {@link CollectionSharedResourceUpdateCheckOperation}.
 */
public class CollectionSharedResourceUpdateCheckOperationCreator implements OperationCreator {

    private final Collection _collection;
    private final OperationFactory _operationFactory;

    public CollectionSharedResourceUpdateCheckOperationCreator(final Collection collection, final OperationFactory operationFactory) {
        _collection = collection;
        _operationFactory = operationFactory;
    }

    @Override
    public Operation create() {
        // Nothing is cached, so two calls produce two separate operations.
        return _operationFactory.createCollectionSharedResourceUpdateCheckOperation(_collection);
    }

    @Override
    public String getStringForLogging() {
        // The name is used for logging, while the operation itself uses the collection id as its
        // thread description.
        return _collection.getName();
    }

}
