/*
 * Purges the stored files of a dynamic content item and records the outcome in its persisted
 * download state. doWork first sets PURGE_IN_PROGRESS and persists it. It then recursively deletes
 * the temp root and the root, summing the bytes removed. The state ends as NOTHING after a full
 * delete or DOWNLOAD_INITIATED after an exception, and persist runs in both cases. Log messages
 * include the runtime class name, since the item may be any DynamicContent subtype.
 */
package com.adobe.dpspubs.inspire.operation.purge;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.DynamicContent;
import com.adobe.dpspubs.inspire.model.Purgeable;
import com.adobe.dpspubs.inspire.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;

public class DynamicContentPurgeOperation extends AbstractPurgeOperation
{
	@Inject FileUtils _fileUtils;

	private long _bytesPurged = 0;
	private final DynamicContent _dynamicContent;

	public DynamicContentPurgeOperation(DynamicContent dynamicContent)
	{
		super(true);
		_dynamicContent = dynamicContent;
	}
	
	@Override
	Purgeable getPurgeable()
	{
		return _dynamicContent;
	}
	
	@Override
	public void doWork() throws Throwable
	{
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of %s: %s", _dynamicContent.getClass().getSimpleName(), _dynamicContent.getId());
		
		checkForInterruption();
		// Unlike the collection and shared resource purges, setDownloaded here also receives this
		// operation along with the key.
		_dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.PURGE_IN_PROGRESS);
		_dynamicContent.persist();
		try
		{
			File file = _dynamicContent.getTempRoot();
			if (file != null && file.exists())
			{
				// The first delete assigns and the second adds, so an absent temp root gives a
				// total from the root alone. Example: temp missing, root 2048 bytes, total 2048.
				_bytesPurged = _fileUtils.recursiveDelete(file, null);
			}
			
			checkForInterruption();
			
			file = _dynamicContent.getRoot();
			if (file != null && file.exists())
			{
				_bytesPurged += _fileUtils.recursiveDelete(file, null);
			}
			
			_dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.NOTHING);
		}
		catch (Exception ex)
		{
			// The purge failed.  Set the status back to "download initiated".
			_dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.DOWNLOAD_INITIATED);
		}
		finally
		{
			_dynamicContent.persist();
		}
		
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of %s: %s", _dynamicContent.getClass().getSimpleName(), _dynamicContent.getId());
	}
	
	@Override
	public boolean cancel()
	{
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of %s: %s", _dynamicContent.getClass().getSimpleName(), _dynamicContent.getId());
		return super.cancel();
	}
	
	@Override
	long getBytesPurged()
	{
		return _bytesPurged;
	}
	
	@Override
	public String getThreadDescription()
	{
		return _dynamicContent.getId();
	}
}
