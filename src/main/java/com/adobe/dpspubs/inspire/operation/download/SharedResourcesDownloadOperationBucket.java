/*
 * Groups the downloads of one content item's shared resources into a bucket, with one item per
 * resource. Each item reports that work is needed while its resource is not installed. When an
 * item is submitted, it builds a download operation list through the injected factory and starts
 * it. The success, failure and initial-progress hooks do nothing or return null.
 */
package com.adobe.dpspubs.inspire.operation.download;

import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.DynamicContent;
import com.adobe.dpspubs.inspire.model.SharedResource;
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
	private final Collection _collection;
	private final DynamicContent _dynamicContent;
	private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;
	
	private final List<SharedResource> _sharedResources;
	
	@Inject
	OperationFactory _operationFactory;
	
	public SharedResourcesDownloadOperationBucket(
		Collection collection,
		DynamicContent dynamicContent,
		List<SharedResource> sharedResources, 
		FileListDownloadOperation.DownloadTaskProgressListener progressListener)
	{
		_collection = collection;
		_dynamicContent = dynamicContent;
		_sharedResources = sharedResources;
		_progressListener = progressListener;
	}

	@Override
	protected OperationBucketItem[] getItems()
	{
		List<OperationBucketItem> itemList = new ArrayList<OperationBucketItem>();
		// One item is made per list entry, in list order, so an empty list gives an empty array.
		for (final SharedResource sharedResource : _sharedResources)
		{
			itemList.add(new OperationBucketItem(){
				
				@Override
				public boolean needsToPerformOperation()
				{
					return !sharedResource.isInstalled();
				}
				
				@Override
				public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws Exception
				{
					// Uses the listener held by the bucket, which was passed to its constructor,
					// together with the bucket's collection and content.
					Operation op = _operationFactory.createSharedResourceDownloadOperationList(_collection, _dynamicContent, sharedResource, _progressListener);
					// The operation is started before it is returned, so callers get one that is
					// already running.
					op.start();
					return op;
				}
			});
		}
		// Copies the list into an array of the same length and order.
		OperationBucketItem[] itemsArray = new OperationBucketItem[itemList.size()];
		for(int i = 0; i < itemsArray.length; i++)
		{
			itemsArray[i] = itemList.get(i);
		}
		return itemsArray;
	}

	@Override
	protected void onOperationSuccess()
	{		
	}

	@Override
	protected void onOperationFailure()
	{
	}

	@Override
	protected FileListDownloadProgress getInitialDownloadProgress()
	{
		return null;
	}

	@Override
	public String getThreadDescription()
	{
		// The content id names the thread for the bucket.
		return _dynamicContent.getId();
	}
}
