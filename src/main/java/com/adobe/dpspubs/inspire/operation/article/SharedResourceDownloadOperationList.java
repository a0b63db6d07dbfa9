/*
 * Chains three steps that bring one shared resource of an article onto the device: download its
 * manifest JSON, parse that JSON into the shared resource's model, then fetch the resources the
 * manifest lists. Each step is an OperationListItem that first checks state on the SharedResource,
 * so a step already done is skipped when the list runs again. The collection and article are used
 * only by the JSON download step. The progress listener goes only to the final resource download.
 */
package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.SharedResource;
import com.adobe.dpspubs.inspire.model.joins.ArticleSharedResource;
import com.adobe.dpspubs.inspire.operation.FileListDownloadOperation;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationList;
import com.adobe.dpspubs.inspire.operation.OperationProgress;

public class SharedResourceDownloadOperationList extends OperationList
{
    private final Collection _collection;
    private final Article _article;
    private final SharedResource _sharedResource;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;
    
    /**
     * Unpacks the article and shared resource from the join row once, so the items below read
     * plain fields.
     */
    public SharedResourceDownloadOperationList(Collection collection, ArticleSharedResource articleSharedResource, FileListDownloadOperation.DownloadTaskProgressListener progressListener)
    {
        _collection = collection;
    	_article = articleSharedResource.getArticle();
    	_sharedResource = articleSharedResource.getSharedResource();
    	_progressListener = progressListener;
    }
    
    @Override
    protected OperationListItem[] getItems()
    {
    	// Get the json file, which contains all the metadata describing the shared resource
        OperationListItem jsonDownload = new OperationListItem()
        {
			@Override
			public boolean needsToPerformOperation()
			{
				// Skipped once the JSON part is flagged as downloaded, which
				// SharedResourceJsonDownloadOperation sets in its success handler.
				return !_sharedResource.isDownloaded(SharedResource.DownloadPart.JSON);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception
			{
				Operation op = _sharedResource.getOrCreateSharedResourceJsonDownloadOperation(_collection, _article);
				op.resume();
				return op;
			}
		};
		
		// Parse the json file into a domain object model
		OperationListItem jsonParse = new OperationListItem()
        {
			@Override
			public boolean needsToPerformOperation()
			{
				// A non-null manifest means the parse has already happened; the parse operation
				// tests the same condition itself.
				return _sharedResource.getManifestJson() == null;
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception
			{
				Operation op = _sharedResource.getOrCreateSharedResourceJsonParseOperation();
				op.resume();
				return op;
			}
		};
		
		// Get the rest of the resources!
		OperationListItem primaryDownload = new OperationListItem()
        {
			@Override
			public boolean needsToPerformOperation()
			{
				return !_sharedResource.isDownloaded(SharedResource.DownloadPart.JSON_RESOURCES);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception
			{
				Operation op = _sharedResource.getOrCreateSharedResourceDownloadOperation(_progressListener);
				op.resume();
				return op;
			}
		};
		
        // Order matters: the parse reads manifest.json from the shared resource root, which is
        // where the JSON download saves it.
        return new OperationListItem[]
        {
            jsonDownload,
            jsonParse,
            primaryDownload
        };
    }
}
