/*
 * Lists the shared resources a collection uses and asks the operation manager for one
 * shared-resource update check per resource. Each request carries a creator built from the
 * factory, so the manager receives a way to build the check rather than a ready operation.
 * Resources already flagged for auto-update are skipped, so only unflagged resources get a check.
 */
package com.adobe.dpspubs.inspire.operation.update;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.SharedResource;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.OperationTaskType;
import com.adobe.dpspubs.inspire.utils.SharedResourceUtils;

import java.util.Set;

/**
 * Operation task to check for updates to the shared resources used by a collection.
 */
public class CollectionSharedResourceUpdateCheckOperation extends Operation {

    private final Collection _collection;
    private final OperationFactory _operationFactory;

    private final SharedResourceUtils _sharedResourceUtils;

    public CollectionSharedResourceUpdateCheckOperation(final Collection collection,
            final OperationFactory operationFactory,
            final SharedResourceUtils sharedResourceUtils) {
        super(false);
        _collection = collection;
        _operationFactory = operationFactory;
        _sharedResourceUtils = sharedResourceUtils;
    }

    @Override
    protected void doWork() throws Throwable {
        final Set<UnversionedReference<SharedResource>> sharedResources = _sharedResourceUtils.getSharedResourcesInCollection(_collection);

        DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Checking for shared resource updates. Found %d shared resources in collection %s", sharedResources.size(), _collection.getId());

        for (final UnversionedReference<SharedResource> reference: sharedResources) {
            // A reference whose shouldTryAutoUpdate is true gets no request. If the collection has
            // no shared resources, the loop does nothing and no request is made.
            if (reference.shouldTryAutoUpdate()) {
                DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource needs update. Skipping update check. %s", reference.getEntityId());
                continue;
            }

            // Requests are keyed by task type and reference. The last argument is false here,
            // while the bucket version of this check passes true and resumes the returned
            // operation itself.
            _operationManager.requestOperation(OperationTaskType.SHARED_RESOURCE_UPDATE_CHECK,
                    reference,
                    new SharedResourceUpdateCheckOperationCreator(reference, _operationFactory),
                    false);
        }
    }

    @Override
    public String getThreadDescription() {
        // The collection id labels the thread, the same id the log line above reports.
        return _collection.getId();
    }

}
