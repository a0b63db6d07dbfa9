package com.adobe.dpspubs.inspire.operation;

import java.io.File;
import java.util.HashMap;

/**
 * OperationProgress for downloading a list of files, which can be updated as data
 * is downloaded for each file.
 */
public class FileListDownloadProgress implements OperationProgress
{
	private long _bytesDownloaded = 0;
	private final HashMap<File, Long> _bytesDownloadedMap = new HashMap<File, Long>();
	private final long _totalBytes;
	
    /**
     *
     * @param totalBytes the total number of bytes required by the operation.
     */
    public FileListDownloadProgress(long totalBytes)
    {
        _totalBytes = totalBytes;
    }
    
	@Override
	public long getMaxProgress()
	{
		return _totalBytes;
	}
	
	/**
	 * Each file holds its latest cumulative count, and only the change is added. For example,
	 * reports of 100 then 250 add 100 then 150, and a repeated value adds 0.
	 */
	public void setBytesDownloaded(File file, long bytes)
	{
		Long previous = _bytesDownloadedMap.put(file, bytes);
		long diff = bytes - (previous == null ? 0 : previous);
		_bytesDownloaded += diff;
	}
	
	@Override
	public long getCurrentProgress()
	{
		return _bytesDownloaded;
	}
	
	@Override
	public double getProgressPercent()
	{
		// With totalBytes 0 this gives NaN or Infinity rather than throwing.
		return (double)_bytesDownloaded / (double)_totalBytes;
	}
}
