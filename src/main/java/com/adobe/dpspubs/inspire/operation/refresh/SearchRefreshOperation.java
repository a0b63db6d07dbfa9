/*
 * Refreshes a search-result collection. It rejects results with no items, and it tags the
 * refreshed descriptor as a search with the existing collection's keyword and self link, so the
 * stored collection keeps its search identity.
 */
package com.adobe.dpspubs.inspire.operation.refresh;

import com.adobe.dpspubs.inspire.ViewerExceptionCode;
import com.adobe.dpspubs.inspire.analytics.CollectionEvents;
import com.adobe.dpspubs.inspire.analytics.SearchEvents;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.vo.CollectionDescriptor;
import com.adobe.dpspubs.inspire.model.vo.EntityDescriptor;
import com.adobe.dpspubs.inspire.operation.exceptions.ModelObjectException;

/**
 * This operation checks the total number of elements for a collection and emits the
 * appropriate events
 */
public class SearchRefreshOperation extends CollectionRefreshOperation
{
    private final Collection _collection;
    private SearchEvents _searchEvents;
    private CollectionEvents _collectionEvents;

    public SearchRefreshOperation(Collection entity, SearchEvents searchEvents, CollectionEvents collectionEvents)
    {
        super(entity);

        _collection = entity;
        _searchEvents = searchEvents;
        _collectionEvents = collectionEvents;
    }

    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
        // The collection dependency update runs first, so it happens even when the empty-result
        // check below then fails.
        super.processDependencies(newDesc);

        CollectionDescriptor cd = (CollectionDescriptor)newDesc;

        final int totalResults = cd.elements.totalNumberOfItems.intValue();
        // A zero or negative total counts as empty. The empty-search event is tracked, cached
        // collection metrics are cleared, and the thrown exception stops doWork before the
        // collection is updated or persisted.
        if(totalResults <= 0) {
            _searchEvents.trackEmptySearchViewResults();

            // Also clear the collection events cache
            _collectionEvents.clearCachedCollectionMetrics();

            throw new ModelObjectException(ViewerExceptionCode.SEARCH_COLLECTION_NO_RESULTS, "Elements list contain zero results", null);
        }

        // you need to set these search information before it is persisted!
        ((CollectionDescriptor)newDesc).isSearch = true;
        ((CollectionDescriptor)newDesc).searchKeyword = _collection.getSearchKeyword();
        ((CollectionDescriptor)newDesc).selfHref = _collection.getSelfHref();
    }

}
