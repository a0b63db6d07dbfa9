/*
 * Chains the three steps that bring a shared resource fully on disk: download its manifest JSON,
 * parse it, then download the files it lists. Each item checks a state flag of the shared resource
 * to decide whether its step still has to run. It gets an existing operation or creates a new one
 * through the shared resource, then resumes it and returns it.
 */
package com.adobe.dpspubs.inspire.operation.download;

import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.DynamicContent;
import com.adobe.dpspubs.inspire.model.SharedResource;
import com.adobe.dpspubs.inspire.operation.FileListDownloadOperation;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationList;
import com.adobe.dpspubs.inspire.operation.OperationProgress;

public class SharedResourceDownloadOperationList extends OperationList
{
	private final Collection _collection;
	private final DynamicContent _dynamicContent;
	private final SharedResource _sharedResource;
	private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;

	public SharedResourceDownloadOperationList(Collection collection, DynamicContent dynamicContent, SharedResource sharedResource, FileListDownloadOperation.DownloadTaskProgressListener progressListener)
	{
		_collection = collection;
		_dynamicContent = dynamicContent;
		_sharedResource = sharedResource;
		_progressListener = progressListener;
	}

	@Override
	protected OperationListItem[] getItems()
	{
		OperationListItem jsonDownload = new OperationListItem()
		{
			@Override
			public boolean needsToPerformOperation()
			{
				// Needed until the JSON part of the shared resource is flagged as downloaded.
				return !_sharedResource.isDownloaded(SharedResource.DownloadPart.JSON);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception
			{
				// The operation is obtained with get-or-create, so a step already under way is
				// reused and not started twice.
				Operation op = _sharedResource.getOrCreateSharedResourceJsonDownloadOperation(_collection, _dynamicContent);
				op.resume();
				return op;
			}
		};

		OperationListItem jsonParse = new OperationListItem()
		{
			@Override
			public boolean needsToPerformOperation()
			{
				// Needed whenever no parsed manifest is in memory, even if the JSON file is
				// already on disk.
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

		OperationListItem primaryDownload = new OperationListItem()
		{
			@Override
			public boolean needsToPerformOperation()
			{
				// Needed until the JSON_RESOURCES flag, which SharedResourceDownloadOperation sets
				// on success, is present.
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

		// The items are ordered download, parse, then file download, because each step uses what
		// the one before it produces.
		return new OperationListItem[] { jsonDownload, jsonParse, primaryDownload };
	}
}
