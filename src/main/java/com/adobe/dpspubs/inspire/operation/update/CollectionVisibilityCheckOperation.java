/*
 * Refreshes only the content visibility of a collection. It builds a descriptor from the current
 * entity's id and self link and asks the entitlement service about its restricted content
 * metadata. It then records the response's expiry on the reference and makes the resulting
 * filtered collection the reference's latest version. Unlike the full update check, no newer
 * version is fetched and no dependencies are processed.
 */
package com.adobe.dpspubs.inspire.operation.update;

import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;
import com.adobe.dpspubs.inspire.model.vo.CollectionDescriptor;

import javax.inject.Inject;

public class CollectionVisibilityCheckOperation extends EntityUpdateCheckOperation {

    private UnversionedReference<FilteredCollection> _collection;
    @Inject EntitlementService _entitlementService;

    public CollectionVisibilityCheckOperation(final UnversionedReference<FilteredCollection> collection) {
        super(collection);
        _collection = collection;
    }

    @Override
    protected void doWork() throws Throwable {
    	FilteredCollection currentEntity = _collection.getCurrent();
    	CollectionDescriptor desc = new CollectionDescriptor();
    	desc.entityId = currentEntity.getEntityId();
    	desc.selfHref = currentEntity.getEdsCollection().getSelfHref();
    	// The descriptor is marked not sideloaded regardless of the current entity.
    	desc.isSideloaded = false;
    	desc.contentVisibilityResponse =
    		_entitlementService.getContentVisibility(_collection.getCurrent().getRestrictedContentMetadataMap());
		// A null response leaves the previous expiry timestamp unchanged, although the descriptor
		// is still used below.
		if (desc.contentVisibilityResponse != null) {
			_collection.setVisibilityExpireTimestamp(desc.contentVisibilityResponse.timestamp + desc.contentVisibilityResponse.duration);
		}
        FilteredCollection latestEntity = _entityFactory.getOrCreateFilteredCollection(desc);
        latestEntity.persist();
        _collection.setLatest(latestEntity);
        // setUpdateCompleted is not called here, unlike in the full collection update check.
        _collection.persist();
    }

    @Override
    public String getThreadDescription() {
        return _collection.toString();
    }
}
