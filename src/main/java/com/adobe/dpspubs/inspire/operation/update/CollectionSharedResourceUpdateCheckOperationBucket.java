/*
 * Builds one bucket item per shared resource of a collection. Each item reports whether a check is
 * needed and, when asked, submits a shared-resource update check through the operation manager and
 * resumes it. Items are rebuilt from the current resource set on every call to getItems. The
 * success and failure hooks do nothing, and no initial download progress is supplied, so the
 * bucket only fans out the per-resource checks.
 */
package com.adobe.dpspubs.inspire.operation.update;

import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.SharedResource;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;
import com.adobe.dpspubs.inspire.operation.FileListDownloadOperation;
import com.adobe.dpspubs.inspire.operation.FileListDownloadProgress;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationBucket;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.OperationTaskType;
import com.adobe.dpspubs.inspire.utils.SharedResourceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * An {@link OperationBucket} for checking for shared resources for a collection.
 */
public class CollectionSharedResourceUpdateCheckOperationBucket extends OperationBucket {

    private final Collection _collection;
    private final OperationFactory _operationFactory;

    private final SharedResourceUtils _sharedResourceUtils;

    public CollectionSharedResourceUpdateCheckOperationBucket(final Collection collection,
            final OperationFactory operationFactory,
            final SharedResourceUtils sharedResourceUtils) {
        _collection = collection;
        _operationFactory = operationFactory;
        _sharedResourceUtils = sharedResourceUtils;
    }

    @Override
    protected OperationBucketItem[] getItems() {
        // This is queried on each call, so resources added to or removed from the collection
        // between calls are reflected in the next item list.
        final Set<UnversionedReference<SharedResource>> sharedResources = _sharedResourceUtils.getSharedResourcesInCollection(_collection);

        final List<OperationBucketItem> items = new ArrayList<OperationBucketItem>();

        for (final UnversionedReference<SharedResource> reference: sharedResources) {
            // Each anonymous item captures the loop's final reference, so every item checks and
            // submits for its own resource only.
            items.add(new OperationBucketItem() {

                @Override
                public boolean needsToPerformOperation() {
                    // Skip the check if the resource is already marked for update
                    return !reference.shouldTryAutoUpdate();
                }

                @Override
                public Operation submitOperation(final FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception {
                    // The last argument is true here, unlike the standalone collection operation,
                    // which passes false and never resumes anything itself.
                    final Operation op = _operationManager.requestOperation(OperationTaskType.SHARED_RESOURCE_UPDATE_CHECK,
                            reference,
                            new SharedResourceUpdateCheckOperationCreator(reference, _operationFactory),
                            true);
                    // requestOperation can return null. The check keeps resume from being called
                    // on null, and the null is passed back to the bucket unchanged.
                    if (op != null) {
                        op.resume();
                    }
                    return op;
                }
            });
        }

        // A collection with no shared resources yields an empty array, not null.
        return items.toArray(new OperationBucketItem[items.size()]);
    }

    @Override
    protected void onOperationSuccess() {
        // Intentional no-op
    }

    @Override
    protected FileListDownloadProgress getInitialDownloadProgress() {
        return null;
    }

    @Override
    protected void onOperationFailure() {
    }

}
