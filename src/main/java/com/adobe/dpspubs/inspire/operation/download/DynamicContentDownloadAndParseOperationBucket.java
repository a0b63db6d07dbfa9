/*
 * Groups two steps for one piece of dynamic content: first downloading and parsing the content
 * itself, then downloading its shared resources. OperationFactory creates and starts each step,
 * but only when that step's needsToPerformOperation check allows it. The shared-resource check and
 * its work-done handler record every shared resource they touch in a map keyed by entity id. Each
 * recorded resource is registered with PurgeManager as blocked by this bucket. triggerCompletion
 * releases every recorded block, even when the superclass completion throws. All reads and writes
 * of that map synchronize on the map itself.
 */
package com.adobe.dpspubs.inspire.operation.download;

import com.adobe.dpspubs.inspire.model.DynamicContent;
import com.adobe.dpspubs.inspire.model.SharedResource;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.joins.DynamicContentSharedResource;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;
import com.adobe.dpspubs.inspire.model.vo.ManifestJsonDescriptor;
import com.adobe.dpspubs.inspire.operation.FileListDownloadOperation;
import com.adobe.dpspubs.inspire.operation.FileListDownloadProgress;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationBucket;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.OperationList;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.operation.exceptions.OperationException;
import com.adobe.dpspubs.inspire.operation.purge.PurgeManager;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.utils.SharedResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class DynamicContentDownloadAndParseOperationBucket extends OperationBucket {
    /**
     * These three fields are null until the Dagger adapter injects them after construction, and
     * both items' checks use them.
     */
    @Inject OperationFactory _operationFactory;
    @Inject PurgeManager _purgeManager;
    @Inject SharedResourceUtils _sharedResourceUtils;

    /**
     * Holds the resources this bucket currently blocks from purging; a put with an id that is
     * already present replaces the earlier object.
     */
    private final Map<String, SharedResource> _sharedResources = new HashMap<>();
    /**
     * Holds the uninstalled resources found during the check; only whether it is empty is read
     * here.
     */
    private final List<SharedResource> _resourcesToDownload = new ArrayList<>();
    private final CollectionElement _collectionElement;
    private final DynamicContent _dynamicContent;
    /**
     * Passed on to both created operations. It also skips the shared-resource step unless the
     * manifest JSON needs updating.
     */
    private final boolean _isPrefetch;

    public DynamicContentDownloadAndParseOperationBucket(CollectionElement collectionElement, DynamicContent dynamicContent, boolean prefetch) {
        _collectionElement = collectionElement;
        _dynamicContent = dynamicContent;
        _isPrefetch = prefetch;
    }

    @Override
    protected OperationBucketItem[] getItems() {
        OperationBucketItem downloadAndParse = new OperationBucketItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Runs if either condition fails; for example, content that is installed but not
                // parsed still triggers it.
                return !_dynamicContent.isInstalled() || !_dynamicContent.isParsed();
            }

            @Override
            public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception {
                // The bucket's progress listener and prefetch flag are handed straight to the
                // factory, and the list is started before it is returned.
                Operation op = _operationFactory.createDynamicContentDownloadAndParseOperationList(_dynamicContent, _collectionElement, listener, _isPrefetch);
                op.start();
                return op;
            }
        };

        OperationBucketItem sharedResourceDownloadAndParse = new OperationBucketItem() {
            @Override
            public boolean needsToPerformOperation() {
                // A stale manifest JSON forces this step even in prefetch mode. It returns before
                // any purge block is registered or any resource is queued.
                if (_sharedResourceUtils.shouldUpdateManifestJson(_dynamicContent)) {
                    return true;
                }

                // In prefetch mode with a current manifest JSON, shared resources are neither
                // blocked nor queued.
                if (_isPrefetch) {
                    return false;
                }

                // Every shared resource from the manifest JSON whose latest version is known is
                // recorded and purge-blocked, installed or not, so triggerCompletion can release
                // each block. Only uninstalled ones are queued, and the item runs only if the
                // queue is non-empty.
                synchronized (_sharedResources) {
                    for (DynamicContentSharedResource dcsr : _dynamicContent.getManifestJson().sharedResourcesMap.values()) {
                        UnversionedReference<SharedResource> sharedResourceRef = dcsr.getSharedResource();
                        SharedResource sharedResource = sharedResourceRef.getLatest();
                        // A reference with no latest version is skipped entirely, so it gets no
                        // purge block and no map entry.
                        if (sharedResource == null) {
                            continue;
                        }

                        _purgeManager.registerPurgeBlocker(sharedResource, DynamicContentDownloadAndParseOperationBucket.this, false);

                        if (!sharedResource.isInstalled())
                            _resourcesToDownload.add(sharedResource);

                        _sharedResources.put(sharedResource.getEntityId(), sharedResource);
                    }
                }

                return !_resourcesToDownload.isEmpty();
            }

            // Fires when the shared-resource list signals its work is done. It refreshes installed
            // references and moves purge blocks onto the resource objects that were actually
            // downloaded.
            private final Signal.Handler<Operation<OperationProgress>> _workDoneHandler = new Signal.Handler<Operation<OperationProgress>>() {
                @Override
                public void onDispatch(Operation<OperationProgress> operation) {
                    ManifestJsonDescriptor manifestJson = _dynamicContent.getManifestJson();
                    // A null manifest JSON skips only the reference refresh; the downloaded
                    // resources are still handled below.
                    if (manifestJson != null) {
                        for (DynamicContentSharedResource dcsr : _dynamicContent.getManifestJson().sharedResourcesMap.values()) {
                            SharedResource sharedResource = dcsr.getSharedResource().getLatest();
                            // update(false) is called on the reference, and only for references
                            // whose latest version is already installed.
                            if (sharedResource != null && sharedResource.isInstalled()) {
                                dcsr.getSharedResource().update(false);
                            }
                        }
                    }

                    // Requires the factory to return a SharedResourcesDownloadOperationList for
                    // this step; any other list type makes this cast throw ClassCastException.
                    List<SharedResource> downloadedResources = ((SharedResourcesDownloadOperationList)operation).getSharedResources();

                    synchronized (_sharedResources) {
                        for (SharedResource incomingResource : downloadedResources) {
                            // The new object is blocked before the replaced one is released, so
                            // the entity is never left unblocked by this bucket in between.
                            // Example: the map holds object A for id X and the download returns B
                            // for X; B is registered, then A is unregistered. If the download
                            // returns A itself, the identity check keeps A's block.
                            SharedResource existingResource = _sharedResources.put(incomingResource.getEntityId(), incomingResource);
                            _purgeManager.registerPurgeBlocker(incomingResource, DynamicContentDownloadAndParseOperationBucket.this, false);

                            if (existingResource != null && existingResource != incomingResource) {
                                _purgeManager.unregisterPurgeBlocker(existingResource, DynamicContentDownloadAndParseOperationBucket.this, false, false);
                            }
                        }
                    }
                }
            };

            @Override
            public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception {
                OperationList op = _operationFactory.createDynamicContentSharedResourcesDownloadOperationList(_dynamicContent, _collectionElement, listener, _isPrefetch);

                // The handler is attached before start, so it is in place before the list can
                // finish any work.
                op.getWorkDoneSignal().add(_workDoneHandler);

                op.start();

                return op;
            }
        };

        return new OperationBucketItem[]{
            downloadAndParse,
            sharedResourceDownloadAndParse
        };
    }

    @Override
    protected FileListDownloadProgress getInitialDownloadProgress() {
        // No preset progress is given; returning null leaves the starting progress to the
        // superclass.
        return null;
    }

    @Override
    protected void onOperationSuccess() {

    }

    @Override
    protected void onOperationFailure() {

    }

    /**
     * The lock covers only the field read. Callers get the same live map that the check and the
     * handler change under that lock.
     */
    public Map<String, SharedResource> getSharedResources() {
        synchronized (_sharedResources) {
            return _sharedResources;
        }
    }

    @Override
    protected void triggerCompletion() throws OperationException {
        // The finally block releases the purge block on every recorded resource even if the
        // superclass completion throws an OperationException.
        try {
            super.triggerCompletion();
        } finally {
            synchronized (_sharedResources) {
                for (SharedResource sharedResources : _sharedResources.values()) {
                    _purgeManager.unregisterPurgeBlocker(sharedResources, this, false, false);
                }
            }
        }
    }

    @Override
    public String getThreadDescription() {
        // Labels the work with the content's id.
        return _dynamicContent.getId();
    }
}
