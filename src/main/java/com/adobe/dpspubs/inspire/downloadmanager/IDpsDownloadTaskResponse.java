package com.adobe.dpspubs.inspire.downloadmanager;

/**
 * Callbacks come from pool worker threads, so implementations must handle their own thread
 * switching.
 */
public interface IDpsDownloadTaskResponse
{
	/**
	 * Called on a worker thread when the task starts executing.
	 */
	void onTaskStarted(DpsDownloadTask task);

	/**
	 * Called on a worker thread when the task progresses to new point in the download.
	 */
	void onTaskProgress(DpsDownloadTask task, long bytesSoFar, long bytesTotal);
	
	/**
	 * Called on a worker thread when the task is completed, i.e., the download either succeeded,
	 * was paused, failed, or was cancelled. 
	 */
	void onTaskDone(DpsDownloadTask task, DpsDownloadTaskStatus status, Throwable error);
}
