/*
 * Builds one deferred step per dynamic banner found in a collection's loaded chunks, for an
 * OperationList to run. getItems walks each chunk's element list. For every element whose content
 * is a DynamicBanner, it creates an item that decides at run time whether the banner needs
 * installing. If it does, the item starts a composite update-and-download operation from the
 * injected OperationFactory. The two @Inject fields are read only inside those items, so injection
 * must finish before the list runs them.
 */
package com.adobe.dpspubs.inspire.operation.pinning;

import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.DynamicBanner;
import com.adobe.dpspubs.inspire.model.SharedResource;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.joins.DynamicContentSharedResource;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.OperationList;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.signal.collection.ISignalingPagedChunk;
import com.adobe.dpspubs.inspire.utils.SharedResourceUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class PinCollectionDynamicBannersOperationList extends OperationList {

	@Inject
	OperationFactory		_operationFactory;
	@Inject
	SharedResourceUtils		_sharedResourceUtils;

	private final Collection _collection;

	public PinCollectionDynamicBannersOperationList(final Collection collection) {
		_collection 		= collection;
	}

	@Override
	protected OperationListItem[] getItems() {
		List<OperationListItem> itemList = new ArrayList<OperationListItem>();

		List<ISignalingPagedChunk> chunks = _collection.getChunks().getChunks();
		
		for (ISignalingPagedChunk chunk : chunks) {
	        final List<CollectionElement> collectionElements = chunk.getElementsClone();

	        for (final CollectionElement collectionElement : collectionElements) {
	        	final ContentElement contentElement = collectionElement.getContentElement();

	    		// Other content types get no item, so a collection without dynamic banners yields
	    		// an empty array.
	    		if (contentElement instanceof DynamicBanner) {
	    			final DynamicBanner banner = (DynamicBanner)contentElement;

	    			// If not installed (or if we need an update of manifest/resources), add the full download/unzip/install ops
	    			OperationListItem item = new OperationListItem() {

	    				// This is checked when the item is reached, not when getItems runs.
	    				// Install is needed if the banner is not installed or its manifest needs
	    				// an update. Otherwise each shared resource in the manifest is checked,
	    				// and the first whose latest version is not installed ends the loop with
	    				// true. An installed, current banner with an empty resource map returns
	    				// false.
	    				@Override
						public boolean needsToPerformOperation() {
		    				boolean requiresInstall = false;
	    					if (!banner.isInstalled() || _sharedResourceUtils.shouldUpdateManifestJson(banner)) {
		    					requiresInstall = true;
		    				}
	    					else {
			    				for (DynamicContentSharedResource resource : banner.getManifestJson().sharedResourcesMap.values()) {
			    					UnversionedReference<SharedResource> unversResource = resource.getSharedResource();
			    					SharedResource tempResource = unversResource.getLatest();
				    				if (!tempResource.isInstalled()) {
				    					requiresInstall = true;
				    					break;
				    				}
			    				}
		    				}
	    					
	    					return requiresInstall;
	    				}
	    				
	    				@Override
						public Operation<OperationProgress> submitOperation() throws Exception {
	    					// A new composite is built on every call and started before it is
	    					// returned, so the list receives an operation that is already running.
	    					Operation compositeOp = _operationFactory.createDynamicContentUpdateAndDownloadOperationList(_collection, collectionElement, banner, false);
	    					compositeOp.start();
		        			return compositeOp;
	    				}

	    			};
	    			
	    			itemList.add(item);
	    		}
	        }	
		}
        
		// The order matches the scan: chunks in list order, then elements within each chunk.
		OperationListItem[] items = new OperationListItem[itemList.size()];
		
		for (int i = 0; i < items.length; ++i) {
			items[i] = itemList.get(i);
		}
		
		return items;
	}

	@Override
	public String getThreadDescription() {
		return _collection.getId();
	}

}
