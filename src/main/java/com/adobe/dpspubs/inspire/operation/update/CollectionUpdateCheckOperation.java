/*
 * Checks a non-search collection for a newer version. It fetches the latest descriptor and decides
 * whether to request fresh content visibility or reuse the map and hash stored with the previous
 * data. Dependencies are processed only when no matching filtered collection exists yet. The
 * reference is then pointed at the resulting filtered collection, and both are persisted. A fresh
 * visibility response also sets the expiry timestamp that decides when the next refresh is due. A
 * null descriptor ends the operation with a Throwable.
 */
package com.adobe.dpspubs.inspire.operation.update;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.entitlement.ContentVisibilityResponse;
import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.adobe.dpspubs.inspire.model.FilteredCollectionData;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;
import com.adobe.dpspubs.inspire.model.vo.CollectionDescriptor;
import com.adobe.dpspubs.inspire.model.vo.EntityDescriptor;
import com.adobe.dpspubs.inspire.operation.helpers.CollectionDependencyHelper;

import javax.inject.Inject;

public class CollectionUpdateCheckOperation extends EntityUpdateCheckOperation {

    private UnversionedReference<FilteredCollection> _collection;
    @Inject CollectionDependencyHelper _helper;

    /**
     * Both flags are fixed at construction. The first is passed on to the helper when dependencies
     * are updated, and the second forces a visibility refresh.
     */
    private boolean _isTopLevelCollection;
    private boolean _forceVisibilityCheck;

    public CollectionUpdateCheckOperation(	final UnversionedReference<FilteredCollection> collection,
                                           	final boolean isTopLevelCollection,
                                           	final boolean forceVisibilityCheck) {
        super(collection);
        _collection = collection;
        _isTopLevelCollection = isTopLevelCollection;
        _forceVisibilityCheck = forceVisibilityCheck;
    }

    @Override
    protected void doWork() throws Throwable {

        // Ignore search collections
        if (!_collection.getCurrent().isSearch()) {

    		// Get the latest entity version and create entity reference
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Requested: %s", DpsLog.getName(_collection.getCurrent()));
            DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Requested: %s", DpsLog.getName(_collection.getCurrent()));
    		// The cast assumes the superclass returns a CollectionDescriptor for a collection
    		// reference; any other descriptor type throws ClassCastException here.
    		CollectionDescriptor desc = (CollectionDescriptor)getLatestVersion();
        	DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Response: %s", DpsLog.getName(_collection.getCurrent()));
        	DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Response: %s", DpsLog.getName(_collection.getCurrent()));

        	if (desc != null) {

        		// Set or re-use the visibility map
        		if ((_forceVisibilityCheck) ||
        			(!_collection.getLatest().getEdsCollection().isSame(desc)) ||
        			(_collection.getVisibilityExpireTimestamp() <= System.currentTimeMillis()) ||
        			(_collection.shouldForceAutoUpdate()) ||
        			(_collection.shouldTryAutoUpdate())) {
	        		// Fresh visibility is fetched if any of these hold: the check is forced, the
	        		// stored descriptor differs from the new one, the expiry has passed, or the
	        		// reference is flagged for auto-update. An expiry of 0 always counts as
	        		// passed, since currentTimeMillis is larger.
	        		desc.contentVisibilityResponse = _helper.checkRestrictedContentVisibility(desc);
	        		if (desc.contentVisibilityResponse != null) {
	        			// The expiry is the response's timestamp plus its duration. For example,
	        			// 1,000,000 + 3,600,000 gives 4,600,000, and the stored map is reused
	        			// until currentTimeMillis reaches that value. A null response leaves the
	        			// old expiry in place.
	        			_collection.setVisibilityExpireTimestamp(desc.contentVisibilityResponse.timestamp + desc.contentVisibilityResponse.duration);
	        		}
        		} else {
        			// When the previous version has no filtered data, the descriptor keeps no
        			// response. processDependencies then passes true as its last flag.
        			FilteredCollectionData previousData = _collection.getLatest().getFilteredCollectionData();
        			if (previousData != null) {
        				desc.contentVisibilityResponse = new ContentVisibilityResponse();
        				desc.contentVisibilityResponse.contentVisibilityMap = previousData.getVisibilityMap();
        				desc.contentVisibilityResponse.hash = previousData.getVisibilityHash();
        			}
        		}

	    		// Check if this version already exists
	    		if (_entityFactory.hasFilteredCollection(desc) == false) {
		    		// Call the dependent operations
		    		processDependencies(desc);
	    		}

	            // Create the FilteredCollection object
	    		FilteredCollection latestEntity = _entityFactory.getOrCreateFilteredCollection(desc);
	    		// getOrCreate returns the matching existing version when there is one, so
	    		// dependencies run only for a new version. The entity is persisted before the
	    		// reference is pointed at it.
	    		latestEntity.persist();

	    		// Point the collection reference to the new version
		        _collection.setLatest(latestEntity);
		        // The completed state is set before persist so that it is saved together with the
		        // new latest pointer.
		        _collection.setUpdateCompleted();
		        _collection.persist();

	        	DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Done: %s", DpsLog.getName(_collection.getCurrent()));
	        	DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Done: %s", DpsLog.getName(_collection.getCurrent()));

        	} else {

        		// A missing descriptor is reported as a failure rather than leaving the reference
        		// unchanged without notice.
        		throw new Throwable("Get latest version did not produce a new descriptor.");
        	}
 		}
    }

    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable {

    	// Make sure to pass on the visibility map
    	CollectionDescriptor cd = (CollectionDescriptor)newDesc;
    	// The last flag is true when there is no visibility response or its map is null, meaning
    	// no visibility map is available to pass down.
    	_helper.updateDependencies((CollectionDescriptor)newDesc, _isTopLevelCollection,
    			(cd.contentVisibilityResponse == null) || (cd.contentVisibilityResponse.contentVisibilityMap == null));
    }

    @Override
    public String getThreadDescription() {
        // The reference's toString labels the thread, unlike the shared-resource operations, which
        // use the collection id.
        return _collection.toString();
    }
}
