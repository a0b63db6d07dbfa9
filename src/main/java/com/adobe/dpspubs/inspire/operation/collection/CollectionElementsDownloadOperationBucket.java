/*
 * Runs the downloads for one collection element as a bucket of three steps, handed to the
 * OperationBucket base class through getItems in the order browse page, dynamic banners, articles.
 * Each step asks the injected OperationFactory for an operation, starts it and returns it. Only
 * the articles operation feeds its progress back, through _progressHandler into the base class's
 * updateProgress. The factory is injected after construction, so getItems must not run before
 * injection.
 */
package com.adobe.dpspubs.inspire.operation.collection;

import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.operation.FileListDownloadOperation;
import com.adobe.dpspubs.inspire.operation.FileListDownloadProgress;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationBucket;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.signal.Signal;

import javax.inject.Inject;

public class CollectionElementsDownloadOperationBucket extends OperationBucket
{
    @Inject OperationFactory _operationFactory;
    private final CollectionElement _collectionElement;
    private final FilteredCollection _collection;

    public CollectionElementsDownloadOperationBucket(CollectionElement element, FilteredCollection collection)
    {
        _collectionElement = element;
        _collection = collection;
    }

    @Override
    protected OperationBucketItem[] getItems()
    {
        OperationBucketItem downloadBrowsePage = new OperationBucketItem() {
            public boolean needsToPerformOperation() {
                // Skipped once the collection reports its browse page part as downloaded; the
                // other two steps are always submitted.
                return ! _collection.isDownloaded(FilteredCollection.DownloadPart.BROWSE_PAGE);
            }

            @Override
            public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception {
                Operation<?> op = _operationFactory.createPinCollectionBrowsePageOperation(_collection, null);
                op.start();
                return op;
            }
        };

        OperationBucketItem downloadDynamicBanners = new OperationBucketItem() {
            @Override
            public boolean needsToPerformOperation() {
                return true;
            }

            public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception {
                Operation<?> op = _operationFactory.createPinCollectionDynamicBannersOperationList(_collection);
                op.start();
                return op;
            }
        };

        OperationBucketItem downloadArticles = new OperationBucketItem() {
            public boolean needsToPerformOperation() {
                return true;
            }

            public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception {
                Operation op = _operationFactory.createPinCollectionArticlesOperation(_collectionElement, _collection);
                // Added before start, so progress dispatched once the operation is running reaches
                // the bucket.
                op.getProgressSignal().add(_progressHandler);
                op.start();
                return op;
            }
        };

        return new OperationBucketItem[] { downloadBrowsePage, downloadDynamicBanners, downloadArticles };
    }

    @Override
    protected FileListDownloadProgress getInitialDownloadProgress()
    {
        // No initial progress value is given; progress comes only from the articles operation's
        // dispatches.
        return null;
    }

    /**
     * A field, so it exists before getItems builds the articles step; it casts each operation's
     * progress to OperationProgress and passes it on.
     */
    private final Signal.Handler<Operation> _progressHandler = new Signal.Handler<Operation>() {
        @Override
        public void onDispatch(Operation operation)
        {
            updateProgress((OperationProgress) operation.getProgress());
        }
    };

    @Override
    protected void onOperationSuccess() {
        // no-op
    }

    @Override
    protected void onOperationFailure() {
        // no-op
    }

    @Override
    public String getThreadDescription()
    {
        // Describes the work by the collection id.
        return _collection.getId();
    }
}
