/*
 * Refreshes a collection through the shared entity refresh flow. Once the new descriptor is
 * parsed, it is handed to CollectionDependencyHelper to update the collection's dependencies
 * before the entity itself is updated or created.
 */
package com.adobe.dpspubs.inspire.operation.refresh;

import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.vo.CollectionDescriptor;
import com.adobe.dpspubs.inspire.model.vo.EntityDescriptor;
import com.adobe.dpspubs.inspire.operation.helpers.CollectionDependencyHelper;

import javax.inject.Inject;

public class CollectionRefreshOperation extends EntityRefreshOperation
{
    @Inject CollectionDependencyHelper _helper;

    private final Collection _collection;

    public CollectionRefreshOperation(Collection entity)
    {
        super(entity);

        _collection = entity;
    }

    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable
    {
        CollectionDescriptor cd = (CollectionDescriptor)newDesc;
        // The last argument is true exactly when the descriptor lacks a content visibility
        // response or that response has no visibility map; a response that carries a map passes
        // false.
        _helper.updateDependencies((CollectionDescriptor)newDesc,
                                   false,
                                   (cd.contentVisibilityResponse == null || cd.contentVisibilityResponse.contentVisibilityMap == null) ? true : false );
    }
}
