/*
 * Builds a four-step operation list that gets a piece of dynamic content's shared resources ready.
 * The steps download the manifest JSON, parse it, download the chosen shared resource versions
 * that are not installed, and then run the set-shared-resources operation. Each OperationListItem
 * decides in needsToPerformOperation whether its step is needed, and starts the work in
 * submitOperation. Sideloaded content needs none of the steps, and a prefetch needs only the first
 * two. The download step fills the two resource lists and registers each chosen resource as a
 * purge blocker, and triggerCompletion releases those blockers.
 */
package com.adobe.dpspubs.inspire.operation.download;

import com.adobe.dpspubs.inspire.model.DynamicContent;
import com.adobe.dpspubs.inspire.model.SharedResource;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.joins.DynamicContentSharedResource;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;
import com.adobe.dpspubs.inspire.operation.FileListDownloadOperation;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.OperationList;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.operation.exceptions.OperationException;
import com.adobe.dpspubs.inspire.operation.purge.PurgeManager;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.SharedResourceUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class SharedResourcesDownloadOperationList extends OperationList {
    
    @Inject
    OperationFactory _operationFactory;
    
    @Inject
    PurgeManager _purgeManager;
    
    @Inject
    SharedResourceUtils _sharedResourceUtils;
    
    @Inject
    NetworkUtils _networkUtils;
    
    /**
     * Every chosen resource version, installed or not. It is also the lock that guards both lists.
     */
    private final List<SharedResource> _sharedResources = new ArrayList<SharedResource>();
    /**
     * The subset of chosen versions that are not installed; this list is handed to the download
     * bucket operation.
     */
    private final List<SharedResource> _sharedResourcesToDownload = new ArrayList<SharedResource>();
    private final CollectionElement _collectionElement;
    private final DynamicContent _dynamicContent;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;
    private final boolean _isPrefetch;

    public SharedResourcesDownloadOperationList(DynamicContent dynamicContent, CollectionElement collectionElement, FileListDownloadOperation.DownloadTaskProgressListener progressListener, boolean isPrefetch) {
        super();
        _collectionElement = collectionElement;
        _dynamicContent = dynamicContent;
        _progressListener = progressListener;
        _isPrefetch = isPrefetch;
    }

    @Override
    protected OperationListItem[] getItems() {
        OperationListItem manifestJsonDownload = new OperationListItem() {
            
            @Override
            public boolean needsToPerformOperation() {
                // The manifest is fetched only when the content is not sideloaded and its
                // SHARED_RESOURCE_OBJECTS part is not yet marked downloaded.
                return (!_dynamicContent.isSideloaded() && !_dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS));
            }
            
            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                Operation<OperationProgress> op = _operationFactory.createManifestJsonDownloadOperation(_dynamicContent, _collectionElement.getCollection());
                op.start();
                return op;
            }
        };
        
        OperationListItem manifestJsonParse = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                if(_dynamicContent.isSideloaded()) {
                    return false;
                }
                
                // Re-parse when no manifest has been parsed or its entry count differs from the
                // content's list. For example, 3 manifest entries against 2 known resources gives
                // true. Otherwise SharedResourceUtils decides.
                if(_dynamicContent.getManifestJson() == null || _dynamicContent.getManifestJson().sharedResourcesMap.size() != _dynamicContent.getSharedResources().size()) {
                    return true;
                }
                
                return _sharedResourceUtils.shouldTrySharedResourceUpdate(_dynamicContent);
            }

            @Override
            public Operation<OperationProgress> submitOperation()
                    throws Operation.DoubleStartException {
                // Reuses the content's own parse operation and resumes it instead of creating and
                // starting a new one.
                Operation<OperationProgress> op = _dynamicContent.getOrCreateManifestJsonParseOperation();
                op.resume();
                return op;
            }
        };
        
        OperationListItem sharedResourceDownloads = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                if(_dynamicContent.isSideloaded() || _isPrefetch) {
                    return false;
                }
                
                // Network state is read once, so every resource in the loop is judged against the
                // same value.
                boolean isOnline = _networkUtils.isOnline();
                synchronized(_sharedResources) {
                    // Relies on the parse step having left a manifest JSON on the content.
                    for(DynamicContentSharedResource cont : _dynamicContent.getManifestJson().sharedResourcesMap.values()) {
                        UnversionedReference<SharedResource> ref = cont.getSharedResource();
                        SharedResource sharedResourceCur = ref.getCurrent();
                        SharedResource sharedResourceLatest = ref.getLatest();
                        // An entry with no latest version is skipped entirely: it is not blocked,
                        // not queued and not listed.
                        if(sharedResourceLatest == null) {
                            continue;
                        }
                        SharedResource preferredSharedResource;
                        // When offline, fall back to the installed current version if the latest is not installed
                        if(isOnline || sharedResourceLatest.isInstalled() || !sharedResourceCur.isInstalled()) {
                            preferredSharedResource = sharedResourceLatest;
                        }
                        else {
                            preferredSharedResource = sharedResourceCur;
                        }
                        // Blocking happens before the install check, so installed versions are
                        // kept from being purged while the list runs as well.
                        _purgeManager.registerPurgeBlocker(preferredSharedResource, SharedResourcesDownloadOperationList.this, false);
                        if(!preferredSharedResource.isInstalled()) {
                            _sharedResourcesToDownload.add(preferredSharedResource);
                        }
                        _sharedResources.add(preferredSharedResource);
                    }
                    
                    // This step runs only when at least one chosen version still has to be
                    // downloaded.
                    return !_sharedResourcesToDownload.isEmpty();
                }
            }

            @Override
            public Operation<OperationProgress> submitOperation()
                    throws Operation.DoubleStartException {
                Operation<OperationProgress> op = _operationFactory.createSharedResourcesDownloadOperationBucket(_collectionElement.getCollection(), _dynamicContent, _sharedResourcesToDownload, _progressListener);
                op.start();
                return op;
            }
        };

        OperationListItem setSharedResources = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                if(_dynamicContent.isSideloaded() || _isPrefetch) {
                    return false;
                }
                
                // Uses the same downloaded flag as the first step, so it runs whenever the
                // manifest had to be fetched.
                return !_dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                Operation<OperationProgress> op = _operationFactory.createSetSharedResourcesOperation(_dynamicContent);
                op.start();
                return op;
            }
        };
        // The array order is the order of the steps: download, parse, fetch resources, set
        // resources.
        return new OperationListItem[]{manifestJsonDownload, manifestJsonParse, sharedResourceDownloads, setSharedResources};
    }

    /**
     * Returns the live list, not a copy; the lock guards only the read of the reference.
     */
    public List<SharedResource> getSharedResources() {
        synchronized(_sharedResources) {
            return _sharedResources;
        }
    }
    
    @Override
    protected void triggerCompletion() throws OperationException {
        // The finally block releases every purge blocker even when the base completion throws.
        try {
            super.triggerCompletion();
        }
        finally {
            synchronized(_sharedResources) {
                for(SharedResource bundle : _sharedResources) {
                    _purgeManager.unregisterPurgeBlocker(bundle, this, false, false);
                }
            }
        }
    }

    @Override
    public String getThreadDescription() {
        // The content id serves as the thread description.
        return _dynamicContent.getId();
    }
}
