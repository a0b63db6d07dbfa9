/*
 * Brings one piece of dynamic content up to date, then makes sure it and its shared resources are
 * installed, as two items of an OperationList. The first item creates and starts an update
 * operation list when the content is a shell, or is an Article that ArticleViewUtils reports as
 * needing an update for this collection. The second item creates and starts a
 * DynamicContentDownloadAndParseOperationBucket. Both injected fields are null until member
 * injection has run.
 */
package com.adobe.dpspubs.inspire.operation.download;

import com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewUtils;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.DynamicContent;
import com.adobe.dpspubs.inspire.model.SharedResource;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.joins.DynamicContentSharedResource;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.OperationList;
import com.adobe.dpspubs.inspire.operation.OperationProgress;

import java.io.FileNotFoundException;
import java.util.List;

import javax.inject.Inject;

public class DynamicContentUpdateAndDownloadOperationList extends OperationList {
    @Inject ArticleViewUtils _articleViewUtils;
    @Inject OperationFactory _operationFactory;

    private final Collection _collection;
    private final CollectionElement _collectionElement;
    private final DynamicContent _dynamicContent;
    /**
     * In prefetch mode, content that is not entitled is not downloaded at all.
     */
    private final boolean _isPrefetch;

    public DynamicContentUpdateAndDownloadOperationList(Collection collection, CollectionElement collectionElement, DynamicContent dynamicContent, boolean prefetch) {
        _collection = collection;
        _collectionElement = collectionElement;
        _dynamicContent = dynamicContent;
        _isPrefetch = prefetch;
    }

    @Override
    protected OperationListItem[] getItems() {
        final OperationListItem update = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Any shell content needs the update. Non-shell Articles need it only when
                // ArticleViewUtils says so for this collection, and other non-shell content never
                // does.
                return _dynamicContent.isShell()
                    || (_dynamicContent instanceof Article && _articleViewUtils.needsUpdateOperation((Article)_dynamicContent, _collection));
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
                Operation op = _operationFactory.createDynamicContentUpdateOperationList(_dynamicContent, _collection);
                op.start();
                return op;
            }
        };

        final OperationListItem downloadAndParse = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Entitlement is checked before installation state. For example, prefetching
                // unentitled, uninstalled content does nothing, while the same content outside
                // prefetch is downloaded.
                if (_isPrefetch && !_dynamicContent.isEntitled()) {
                    return false;
                } else if (!_dynamicContent.isInstalled() || !_dynamicContent.isParsed()) {
                    return true;
                }

                // Content that is installed and parsed still triggers the bucket if any shared
                // resource's current version is not installed; an empty list yields false.
                List<DynamicContentSharedResource> contentSharedResources = _dynamicContent.getSharedResources();
                for (DynamicContentSharedResource contentSharedResource : contentSharedResources) {
                    if (!contentSharedResource.getSharedResource().getCurrent().isInstalled()) {
                        return true;
                    }
                }

                return false;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
                // The bucket receives the collection element rather than the collection, along
                // with the prefetch flag that limits its shared-resource step.
                Operation op = _operationFactory.createDynamicContentDownloadAndParseOperationBucket(_dynamicContent, _collectionElement, _isPrefetch);
                op.start();
                return op;
            }
        };

        return new OperationListItem[] {
            update,
            downloadAndParse
        };
    }
}
