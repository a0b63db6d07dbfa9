/*
 * Builds one work item per shared resource listed in an article's parsed manifest. Each item
 * starts a SharedResourceDownloadOperationList for its resource when that resource is not yet
 * installed. The collection, article and progress listener given to the constructor are passed,
 * through the injected OperationFactory, to every list it creates. No initial progress is
 * supplied, and the completion hooks do nothing.
 */
package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.joins.ArticleSharedResource;
import com.adobe.dpspubs.inspire.operation.FileListDownloadOperation;
import com.adobe.dpspubs.inspire.operation.FileListDownloadProgress;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationBucket;
import com.adobe.dpspubs.inspire.operation.OperationFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class SharedResourcesDownloadOperationBucket extends OperationBucket
{
    @Inject
    OperationFactory _operationFactory;
    
    private final Collection _collection;
    private final Article _article;
	private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;
    
    public SharedResourcesDownloadOperationBucket(Collection collection, Article article,
            FileListDownloadOperation.DownloadTaskProgressListener progressListener)
    {
        _collection = collection;
    	_article = article;
    	_progressListener = progressListener;
    }
    
    @Override
    protected OperationBucketItem[] getItems()
    {
    	List<OperationBucketItem> itemList = new ArrayList<OperationBucketItem>();
    	// The article's manifest must already be parsed, because getItems dereferences it
    	// directly. An article whose manifest lists no shared resources yields an empty array.
    	java.util.Collection<ArticleSharedResource> articleSharedResourceList = _article.getManifestJson().articleSharedResources.values();
    	// The loop variable is final so the anonymous item can capture it; each item keeps its own
    	// resource.
    	for (final ArticleSharedResource articleSharedResource : articleSharedResourceList)
    	{
    		itemList.add(new OperationBucketItem()
    		{
    	    	@Override
    			public boolean needsToPerformOperation()
    			{
    				return !articleSharedResource.getSharedResource().isInstalled();
    			}
    	
    			@Override
    			public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws Exception
    			{
    				// The listener passed to submitOperation is not used; every list gets the one
    				// given to the bucket's constructor.
    				Operation op = _operationFactory.createSharedResourceDownloadOperationList(_collection, articleSharedResource, _progressListener);
    				op.start();
    				return op;
    			}
    		});
    	}
		// Copies the items into a fixed array, in the iteration order of the manifest map's
		// values.
		OperationBucketItem[] items = new OperationBucketItem[itemList.size()];
		for (int index = 0; index < items.length; index++)
		{
			items[index] = itemList.get(index);
		}
		return items;
    }

	@Override
	protected FileListDownloadProgress getInitialDownloadProgress()
	{
		return null;
	}

	@Override
	protected void onOperationSuccess()
	{
		// Do nothing
	}

	@Override
	protected void onOperationFailure()
	{
		// Do nothing
	}

	@Override
	public String getThreadDescription()
	{
	    return _article.getId();
	}
}
