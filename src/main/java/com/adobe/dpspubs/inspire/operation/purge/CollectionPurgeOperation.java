/*
 * Deletes a collection's downloaded files from disk and keeps its persisted download state in step
 * with the deletion. doWork marks the collection purge-in-progress and persists that state. It
 * then removes the temp root and after it the root. It records NOTHING on success or
 * DOWNLOAD_INITIATED on an exception, and persists the final state in both cases. The byte total
 * is kept for getBytesPurged, and _fileUtils must be injected before doWork runs.
 */
package com.adobe.dpspubs.inspire.operation.purge;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.adobe.dpspubs.inspire.model.Purgeable;
import com.adobe.dpspubs.inspire.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;

public class CollectionPurgeOperation extends AbstractPurgeOperation
{
	@Inject FileUtils _fileUtils;

	private long _bytesPurged = 0;
	private final FilteredCollection _collection;
	
	public CollectionPurgeOperation(FilteredCollection collection)
	{
		super(true);
		_collection = collection;
	}
	
	@Override
	Purgeable getPurgeable()
	{
		return _collection;
	}
	
	@Override
	public void doWork() throws Throwable
	{
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of collection %s", _collection.getId());
		
		checkForInterruption();
		_collection.setDownloaded(_key, FilteredCollection.DownloadPart.PURGE_IN_PROGRESS);
		// The in-progress state is persisted before any deletion, so the stored state shows a
		// purge under way while files are being removed.
		_collection.persist();
		try
		{
			File file = _collection.getTempRoot();
			if (file != null && file.exists())
			{
				// Plain assignment starts the total here, and it stays at its initial 0 when the
				// temp root is absent. Example: 300 bytes deleted here plus 700 from the root
				// gives a total of 1000.
				_bytesPurged = _fileUtils.recursiveDelete(file, null);
			}
			
			checkForInterruption();
			
			file = _collection.getRoot();
			if (file != null && file.exists())
			{
				_bytesPurged += _fileUtils.recursiveDelete(file, null);
			}
			
			_collection.setDownloaded(_key, FilteredCollection.DownloadPart.NOTHING);
		}
		catch (Exception ex)
		{
			// The purge failed.  Set the status back to "download initiated".
			_collection.setDownloaded(_key, FilteredCollection.DownloadPart.DOWNLOAD_INITIATED);
		}
		finally
		{
			_collection.persist();
		}
		
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of collection %s", _collection.getId());
	}
	
	@Override
	public boolean cancel()
	{
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of collection %s", _collection.getId());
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
		return _collection.getId();
	}
}
