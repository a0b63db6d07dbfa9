/*
 * Copies the shared-resource entries from a DynamicContent's parsed manifest onto the content
 * itself, marks the SHARED_RESOURCE_OBJECTS part as downloaded and persists the content. It
 * returns at once if that part is already marked, so running it again does nothing.
 */
package com.adobe.dpspubs.inspire.operation.download;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.DynamicContent;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationProgress;

import java.util.ArrayList;

public class SetSharedResourcesOperation extends Operation<OperationProgress>
{
	private final DynamicContent _dynamicContent;

	public SetSharedResourcesOperation(DynamicContent dynamicContent)
	{
		super(true);
		// Set after super so that this operation can be cancelled.
		_isCancelable = true;
		_dynamicContent = dynamicContent;
	}

	@Override
	public void doWork() throws Throwable
	{
		// The downloaded flag guards the operation, so the values are stored at most once for each
		// content.
		if (_dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS))
			return;

		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning set shared resource operation for content %s", _dynamicContent.getId());

		// Store the SharedResource objects
		_dynamicContent.setSharedResources(_key, new ArrayList<>(_dynamicContent.getManifestJson().sharedResourcesMap.values()));
		// The flag is set only after the resources are stored, and persist saves both, so a
		// failure before this point leaves the part unmarked and it is done again on the next run.
		_dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);
		_dynamicContent.persist();

		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed set shared resource operation for content %s", _dynamicContent.getId());
	}

	@Override
	public String getThreadDescription()
	{
		// Threads running this operation are labelled with the content id.
		return _dynamicContent.getId();
	}
}
