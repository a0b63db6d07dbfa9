/*
 * Runs the download of a list of files as one operation. A subclass's startDownloads registers
 * each file through prepareAndStartDownload. That call either starts a task into _pendingDownloads
 * or holds it unstarted in _preparedDownloads, and it skips files already on disk, queued or
 * finished. doWork then blocks on a latch sized to the pending count, and the shared task callback
 * counts it down as each pending task succeeds or is cancelled. A failed task, like cancel, marks
 * the state, pauses the other tasks and interrupts the waiting thread. The task maps are guarded
 * by this object's monitor.
 */
package com.adobe.dpspubs.inspire.operation;

import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadManager;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadTask;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadTaskStatus;
import com.adobe.dpspubs.inspire.downloadmanager.IDpsDownloadTaskResponse;
import com.adobe.dpspubs.inspire.model.Purgeable;
import com.adobe.dpspubs.inspire.operation.purge.PurgeManager;
import com.adobe.dpspubs.inspire.utils.FileUtils;
import com.adobe.dpspubs.inspire.utils.NameValuePair;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

public abstract class FileListDownloadOperation extends Operation<OperationProgress>
{	
	///////////////////////////////////////////////////////////////////////////
	// DownloadTaskProgressListener
	///////////////////////////////////////////////////////////////////////////
	public interface DownloadTaskProgressListener
	{
		/**
		 * bytesDownloaded is the running total for that one file, not a delta, and a file already
		 * on disk reports its full length once.
		 */
		public void onTaskProgressChanged(Operation<OperationProgress> operation, File file, long bytesDownloaded);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Protected Fields
	///////////////////////////////////////////////////////////////////////////
	protected final HashMap<File, DpsDownloadTask> _preparedDownloads = new HashMap<File, DpsDownloadTask>();
	/**
	 * Started tasks, keyed by destination file, whose completion doWork's latch waits for; entries
	 * leave on success, cancel or failure.
	 */
	protected final HashMap<File, DpsDownloadTask> _pendingDownloads = new HashMap<File, DpsDownloadTask>();
	/**
	 * Relates each created task to its relative source path; a successful task's entry is removed.
	 */
	protected final HashMap<DpsDownloadTask, String> _taskToSourceMap = new HashMap<DpsDownloadTask, String>();
	
	///////////////////////////////////////////////////////////////////////////
	// Private Fields
	///////////////////////////////////////////////////////////////////////////
	private final HashSet<File> _completedDownloads = new HashSet<File>();
	/**
	 * Created by doWork after startDownloads returns; volatile because callback threads read it
	 * outside the monitor.
	 */
	private volatile CountDownLatch _downloadLatch = null;
	/**
	 * The thread blocked in doWork; cancel and a failed task interrupt it and then clear it, so
	 * the interrupt is sent only once.
	 */
	private volatile Thread _workerThread = null;
	private final File _rootTempDir;
	private final File _rootDestinationDir;
	private final DownloadTaskProgressListener _progressListener;
	private final DpsDownloadManager _downloadManager;
	
	protected boolean _receivedDownloadProgress = false; //True if onTaskProgress ever called or a task succeeded.
	
	protected final ThreadUtils _threadUtils;
	protected final BackgroundExecutor _executor;
	protected final SettingsService _settingsService;
	
	/**
	 * Set by the Dagger adapter after construction, so this field and _fileUtils are still null
	 * inside the constructor.
	 */
	@Inject
	PurgeManager _purgeManager;
	
	@Inject
	FileUtils _fileUtils;
	
	///////////////////////////////////////////////////////////////////////////
	// DpsDownloadTask Callback
	///////////////////////////////////////////////////////////////////////////
	private final IDpsDownloadTaskResponse _response = new IDpsDownloadTaskResponse()
	{
		
		@Override
		public void onTaskStarted(DpsDownloadTask task)
		{
			DpsLog.v(DpsLogCategory.DOWNLOAD, "Started download of file. file:%s", task.getDownloadToFile());
		}

		@Override
		public void onTaskProgress(DpsDownloadTask task, long bytesDownloaded, long bytesTotal)
		{
			_receivedDownloadProgress = true;
			// Assumes _progress is a FileListDownloadProgress; because setBytesDownloaded takes a
			// running total, reports of 400 then 1000 bytes raise overall progress by 400 and then
			// 600.
			if(_progress != null)
			{
				((FileListDownloadProgress)_progress).setBytesDownloaded(task.getDownloadToFile(), bytesDownloaded);
				
				updateProgress(_progress);
			}
			
			if(_progressListener != null)
			{
				_progressListener.onTaskProgressChanged(
					FileListDownloadOperation.this, task.getDownloadToFile(), bytesDownloaded);
			}
		}

		@Override
		public void onTaskDone(DpsDownloadTask task, DpsDownloadTaskStatus status, Throwable throwable)
		{
			boolean countDown = false;

			switch(status)
			{
				case CANCELLED:
					DpsLog.v(DpsLogCategory.DOWNLOAD, "Cancelled download of file: %s", task.getDownloadToFile());
					synchronized(FileListDownloadOperation.this)
					{
						File file = task.getDownloadToFile();
						// A prepared task was never counted by the latch, so only a task removed
						// from _pendingDownloads causes a count down.
						if(_preparedDownloads.remove(file) == null)
						{
							countDown = _pendingDownloads.remove(file) != null;
						}
					}
					break;

				case SUCCEEDED:
					DpsLog.v(DpsLogCategory.DOWNLOAD, "Completed download of file: %s", task.getDownloadToFile());
					// Progress is only reported every few buffers, so a file smaller than that
					// reports none; its completion counts as progress.
					_receivedDownloadProgress = true;
					synchronized(FileListDownloadOperation.this)
					{
						_taskToSourceMap.remove(task);

						File file = task.getDownloadToFile();
						// A prepared task that finishes is recorded as completed without a count
						// down, since the latch was sized from _pendingDownloads only.
						if(_preparedDownloads.remove(file) != null)
						{
							_completedDownloads.add(file);
						}
						else if(_pendingDownloads.remove(file) != null)
						{
							_completedDownloads.add(file);
							countDown = true;
						}
					}

					// Runs after the monitor is released, so the subclass hook does not hold the
					// task maps' lock.
					onDownloadTaskSuccess(task);
					break;

				case FAILED:
					DpsLog.w(DpsLogCategory.DOWNLOAD, "Failed download of file: %s", task.getDownloadToFile());

					// Storing the throwable lets doWork's finally block see an IOException and
					// check free disk space.
					setState(OperationState.FAILED, throwable);

					synchronized(FileListDownloadOperation.this)
					{
						File file = task.getDownloadToFile();
						if(_preparedDownloads.remove(file) == null)
						{
						    _pendingDownloads.remove(file);
						}

						// Other tasks are stopped with pause, the same call cancel uses, and they
						// stay in the maps.
						for(DpsDownloadTask otherTask : _preparedDownloads.values())
						{
							otherTask.pause();
						}

						for(DpsDownloadTask otherTask : _pendingDownloads.values())
						{
							otherTask.pause();
						}

						if(_workerThread != null)
						{
							// Waking doWork from await is what ends a failed run; a failure never
							// counts the latch down.
							_workerThread.interrupt();
							_workerThread = null;
						}
					}
					break;
					
				case PAUSED:
					DpsLog.v(DpsLogCategory.DOWNLOAD, "Paused download of file: %s", task.getDownloadToFile());
					break;
					
				default:
					//Nothing to do.
					break;
			}
			
			//Release
			switch(status)
			{
				case CANCELLED:
				case FAILED:
				case SUCCEEDED:
					// Only terminal statuses release the task; a paused task is kept so resume can
					// restart it.
					task.release();
					break;
					
				default:
					//ignored
					break;
			}
			
			// The count down happens after the monitor is released and after the maps are updated.
			if(countDown)
			{
				if(_downloadLatch != null)
				{
					_downloadLatch.countDown();
				}
			}
		}
	};
	
	///////////////////////////////////////////////////////////////////////////
	// Constructor(s)
	///////////////////////////////////////////////////////////////////////////
	public FileListDownloadOperation(boolean isStateChanging, File rootTempDir, File rootDestinationDir,
		DownloadTaskProgressListener listener, DpsDownloadManager downloadManager,
		ThreadUtils threadUtils, BackgroundExecutor executor, SettingsService settingsService)
	{
		super(isStateChanging);
		
		_isPausable = true;
		_isCancelable = true;
		
		_rootTempDir = rootTempDir;
		_rootDestinationDir = rootDestinationDir;
		_downloadManager = downloadManager;
		_threadUtils = threadUtils;
		_executor = executor;
		_settingsService = settingsService;
		
		_progressListener = listener;
	}

	///////////////////////////////////////////////////////////////////////////
	// Public Methods
    ///////////////////////////////////////////////////////////////////////////
	
	@Override
	public void doWork() throws Throwable
	{
		try
		{
			// Holding the monitor while tasks start means any callback that removes a task waits
			// until the latch exists with the full pending count.
			synchronized(this)
			{
				checkForInterruption();

				// Recorded so that cancel or a failed task can interrupt the await below.
				_workerThread = Thread.currentThread();

				startDownloads();

				// If no file needed a new download, the count is zero and await returns at once.
				_downloadLatch = new CountDownLatch(_pendingDownloads.size());

				updateProgress(getOperationProgress(_pendingDownloads));
			}

			//Wait for all downloads to complete
			try
			{
				_downloadLatch.await();
			}
			catch(InterruptedException e)
			{
				// Interrupted by cancel or a failed download; skip completion handling
				return;
			}
		}
		catch(Throwable t)
		{
			// Errors from startDownloads or the progress setup run the failure hook before
			// propagating, and the finally block still runs.
			onOperationFailure();
			throw t;
		}
		finally
		{
			if(_receivedDownloadProgress)
			{
				//Only update purge data if a download actually made progress.
				_purgeManager.updatePurgeableSize(getPurgeable());
				
				if(isStateChanging())
				{
					//If we never received progress, then we did not really update the last accessed date/time.
					//the progress check prevents last accessed for unstarted tasks.
					_purgeManager.updateLastAccessedTime(getPurgeable(), _key);
				}
			}
			
			//will trigger a purge if disk is full
			if(getThrowable() instanceof IOException)
			{
				// The threshold works out to 30,000,000 in whatever unit getAvailableSpaceOnSdCard
				// returns; only failures carrying an IOException are checked.
				if(_fileUtils.getAvailableSpaceOnSdCard() < 30 * 1000 * 1000)
				{
					_purgeManager.onDiskFullFailure();
				}
			}
		}
		
		// Reached only when the latch opened: ACTIVE and COMPLETED run the success hook, FAILED
		// runs the failure hook, and any other state is left as it is.
		switch(getState())
		{
			case ACTIVE:
			case COMPLETED:
				onOperationSuccess();
				break;
				
			case FAILED:
				onOperationFailure();
				break;
				
			default:
				//Keep state otherwise
				break;
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Override Pause / Resume / Cancel
	///////////////////////////////////////////////////////////////////////////
	
	@Override
	public boolean cancel()
	{
		synchronized(this)
		{
			boolean result = true;

			// Unlike pause, this also stops prepared tasks and interrupts doWork so it leaves
			// await; when the base class refuses, nothing is touched and false is returned.
			if(super.cancel())
			{
			    for(DpsDownloadTask task : _preparedDownloads.values())
			    {
			        task.pause();
			    }

			    for(DpsDownloadTask task : _pendingDownloads.values())
			    {
			        task.pause();
			    }

			    if(_workerThread != null)
			    {
			        _workerThread.interrupt();
			        _workerThread = null;
			    }
			}
			else
			{
			    result = false;
			}

			return result;
		}
	}

	@Override
	public boolean pause()
	{
		synchronized(this)
		{
			boolean result = true;
			
			if( super.pause() )
			{
				// Only pending tasks are paused; prepared ones have not been started.
				for( final DpsDownloadTask pendingDownload : _pendingDownloads.values() )
				{
					DpsLog.v( DpsLogCategory.DOWNLOAD, "Pausing download task. file:%s", pendingDownload.getDownloadToFile() );
					
					pendingDownload.pause();
				}
			}
			else
			{
				result = false;
			}
			
			return result;
		}
	}
	
	@Override
	public boolean resume()
	{
		synchronized(this)
		{
			boolean result = true;
			
			if( super.resume() )
			{
				// Only pending tasks resume; prepared ones wait until prepareAndStartDownload
				// moves them with start set.
				for( final DpsDownloadTask pendingDownload : _pendingDownloads.values() )
				{
					DpsLog.v( DpsLogCategory.DOWNLOAD, "Resuming download task. file:%s", pendingDownload.getDownloadToFile() );

					pendingDownload.resume();
				}
			}
			else
			{
				result = false;
			}
			
			return result;
		}
	}
	
    ///////////////////////////////////////////////////////////////////////////
	// Protected Methods - may override in subclass
    ///////////////////////////////////////////////////////////////////////////
	protected void onDownloadTaskSuccess(DpsDownloadTask task)
	{
		//Subclass may override
	}
	
	/**
	 * Returning false skips a source; the four-argument prepareAndStartDownload then returns null
	 * without building a URL.
	 */
	protected abstract boolean shouldDownload(String source);
	protected abstract Purgeable getPurgeable();
	/**
	 * Called once in doWork with the pending tasks; the progress code in this class casts
	 * _progress to FileListDownloadProgress, so those casts need that type here.
	 */
	protected abstract OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> downloads);
	protected abstract void onOperationSuccess() throws Throwable;
	protected abstract void onOperationFailure();
	/**
	 * Runs with the monitor held, and whatever it leaves in _pendingDownloads sets how many
	 * completions doWork waits for.
	 */
	protected abstract void startDownloads() throws Exception;
	
    ///////////////////////////////////////////////////////////////////////////
	// protected helper methods
    ///////////////////////////////////////////////////////////////////////////
	
	protected final DpsDownloadTask prepareAndStartDownload(
	    String manifestDownloadUrl, String source, String md5, boolean start) throws IOException
	{
		DpsDownloadTask task = null;
		// Null means the source was filtered out, already present, already queued or completed, or
		// is a prepared task left unstarted.
		if(shouldDownload(source))
		{
			// Build the delivery URL for this file
			String fullDownloadUrl = _settingsService.createDeliveryUrl(manifestDownloadUrl, source);
			
			// Uses the directories given to the constructor and sends no extra headers.
			task = prepareAndStartDownload(fullDownloadUrl, _rootTempDir, _rootDestinationDir, source, md5, null, start);
		}
		
		return task;
	}
	
	protected final DpsDownloadTask prepareAndStartDownload(String fullDownloadUrl, File rootTempDir,
		File rootDestinationDir, String source, String md5, List<NameValuePair> headers, boolean start)
			throws MalformedURLException
	{
		DpsDownloadTask task = null;
		// A null source yields no task rather than an error.
		if(source == null)
		{
			task = null;
		}
		else
		{
			//Create a File object for the destination file
			File destinationFile = new File(rootDestinationDir, source);

			// Both the destination and temp paths are checked; a source of ../x under /data/dest
			// canonicalizes to /data/x, which lacks the /data/dest/ prefix, so the call throws
			// before any file is touched.
			if(!isWithinDirectory(rootDestinationDir, destinationFile) ||
				!isWithinDirectory(rootTempDir, new File(rootTempDir, source)))
			{
				throw new IllegalArgumentException("File path is outside of the download directory: " + source);
			}

			//Check if the file exists
			if(destinationFile.exists())
			{
				//File exists does not re-download
				DpsLog.v(DpsLogCategory.DOWNLOAD, "Not downloading file. File exists: %s", source);

				// Reporting the full length lets overall progress count an existing file as
				// finished without creating a task, and null is returned.
				long fileLength = destinationFile.length();
				if(_progress != null)
				{
					((FileListDownloadProgress)_progress).setBytesDownloaded(destinationFile, fileLength);

					updateProgress(_progress);
				}

				if(_progressListener != null)
				{
					_progressListener.onTaskProgressChanged(
						FileListDownloadOperation.this, destinationFile, fileLength);
				}
			}
			else
			{
				synchronized(FileListDownloadOperation.this)
				{
					//If it is an already prepared task, move it to pending when starting
					if(_preparedDownloads.containsKey(destinationFile))
					{
						// Without start, the prepared task stays where it is and null is returned.
						if(start)
						{
							//Add the prepared task to the current pending collection
							task = _preparedDownloads.get(destinationFile);
		                    _pendingDownloads.put(destinationFile, task);
		                    // The task must sit in _pendingDownloads before its callback runs, or
		                    // its completion would not count down.
		                    _preparedDownloads.remove(destinationFile);

		                    //Start the prepared task
		                    task.start();
						}
	                }
					//Do work since task is not in either pending list or completed list
	                else if(!_pendingDownloads.containsKey(destinationFile) &&
	                	!_completedDownloads.contains(destinationFile))
	                {
	                    //Download file to temp file in currently staging directory
	                    URL url = new URL(fullDownloadUrl);
	                    // The file downloads to the same relative path under the temp root, and
	                    // the download manager receives both the temp and destination files.
	                    File tempFile = new File(rootTempDir, source);

	                    DpsLog.v(DpsLogCategory.DOWNLOAD, "Requesting download of file: %s", source);

	                    task = _downloadManager.createDownload(
	                    	url, tempFile, destinationFile, md5, headers, _response);

	                    _taskToSourceMap.put(task, source);
	                    if(start)
	                    {
		                    // Registered as pending before start so that an early callback finds
		                    // it.
		                    _pendingDownloads.put(destinationFile, task);

	                    	task.start();
                     	}
	                    else
	                    {
	                    	_preparedDownloads.put(destinationFile, task);
	                    }
	                }
	                else
	                {
	                    DpsLog.v(
	                    	DpsLogCategory.DOWNLOAD,
	                    	"Not downloading file. File was already added to download queue or downloaded: %s",
	                    	source);
	                }
				}
			}
		}
		
		return task;
	}
	
	private static boolean isWithinDirectory(File directory, File file)
	{
		try
		{
			// Appending "." and canonicalizing resolves the directory itself, and the trailing
			// separator keeps a sibling such as /data/dest2 from matching /data/dest.
			String basePath = new File(directory, ".").getCanonicalPath();
			if(!basePath.endsWith(File.separator))
			{
				basePath += File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		}
		catch(IOException e)
		{
			// A path that cannot be resolved counts as outside, which makes the caller throw.
			return false;
		}
	}
	
}
