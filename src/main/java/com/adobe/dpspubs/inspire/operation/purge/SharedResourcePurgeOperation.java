/*
 * Removes a shared resource's files from disk while tracking the purge in its persisted download
 * state. doWork persists PURGE_IN_PROGRESS before deleting anything. It then deletes the temp root
 * and the root, adding up the bytes returned. It ends by setting NOTHING, or DOWNLOAD_INITIATED if
 * an exception occurs, and persisting again in the finally block. getBytesPurged reports the
 * total, and cancel only logs before deferring to the base class.
 */
package com.adobe.dpspubs.inspire.operation.purge;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Purgeable;
import com.adobe.dpspubs.inspire.model.SharedResource;
import com.adobe.dpspubs.inspire.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;

public class SharedResourcePurgeOperation extends AbstractPurgeOperation
{
	@Inject FileUtils _fileUtils;

	private long _bytesPurged = 0;
	private final SharedResource _sharedResource;

	public SharedResourcePurgeOperation(SharedResource sharedResource)
	{
		super(true);
		_sharedResource = sharedResource;
	}
	
	@Override
	Purgeable getPurgeable()
	{
		return _sharedResource;
	}
	
	@Override
	public void doWork() throws Throwable
	{
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of shared resource %s", _sharedResource.getId());
		
		checkForInterruption();
		_sharedResource.setDownloaded(_key, SharedResource.DownloadPart.PURGE_IN_PROGRESS);
		// The in-progress state is persisted before any files are removed, so a stored record
		// shows the purge while deletion is under way.
		_sharedResource.persist();
		try
		{
			File file = _sharedResource.getTempRoot();
			if (file != null && file.exists())
			{
				// Plain assignment here and += below make the total the sum of both deletions.
				// Example: 512 bytes from temp and 4096 from the root gives 4608.
				_bytesPurged = _fileUtils.recursiveDelete(file, null);
			}
			
			checkForInterruption();
			
			file = _sharedResource.getRoot();
			if (file != null && file.exists())
			{
				_bytesPurged += _fileUtils.recursiveDelete(file, null);
			}
			
			_sharedResource.setDownloaded(_key, SharedResource.DownloadPart.NOTHING);
		}
		catch (Exception ex)
		{
			// The purge failed.  Set the status back to "download initiated".
			_sharedResource.setDownloaded(_key, SharedResource.DownloadPart.DOWNLOAD_INITIATED);
		}
		finally
		{
			_sharedResource.persist();
		}
		
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of shared resource %s", _sharedResource.getId());
	}
	
	@Override
	public boolean cancel()
	{
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of shared resource %s", _sharedResource.getId());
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
		return _sharedResource.getId();
	}
}
