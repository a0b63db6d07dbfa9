/*
 * Hands out download tasks and runs the work behind them on a fixed pool of worker threads.
 * createDownload checks its arguments, then finds or creates one DpsDownloadRunnable per
 * destination path and wraps it in a new DpsDownloadTask, so several tasks for the same file share
 * one runnable. The package-private methods submit a runnable to the pool, cancel its future, or
 * also forget it by destination. All three share the two maps below and take the manager's own
 * lock before changing them.
 */
package com.adobe.dpspubs.inspire.downloadmanager;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.logging.LoggingService;
import com.adobe.dpspubs.inspire.utils.NameValuePair;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DpsDownloadManager
{
    /**
     * Only the unit for the zero keep-alive given to the pool; core and maximum sizes are equal,
     * so by default no worker is retired for idleness.
     */
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.MILLISECONDS;
    /**
     * Used as both core and maximum size, so at most 34 downloads run at the same time and later
     * submissions wait in the queue.
     */
    private static final int DOWNLOAD_THREAD_POOL_SIZE = 34;

    /**
     * No capacity is given, so the queue is unbounded: the pool never grows past its core size and
     * never rejects work for lack of room.
     */
    private final BlockingQueue<Runnable> _downloadWorkQueue;
    private final ThreadPoolExecutor _downloadThreadPool;
    /**
     * Destination path string to its runnable; an entry is only removed in cancelTaskRunnable, so
     * paused or finished runnables stay reusable.
     */
    private final Map<String, DpsDownloadRunnable> _currentRunnableMap;
    /**
     * Runnable to the future of its latest submission, which stopTaskRunnable needs in order to
     * cancel it.
     */
    private final ConcurrentMap<DpsDownloadRunnable, Future<?>> _submittedRunnableMap;

    @Inject
    DpsDownloadRunnableFactory _downloadRunnableFactory;
    @Inject
    LoggingService _loggingService;

    @Inject
    public DpsDownloadManager()
    {
        /*
         * The Inspire client always has exactly one instance of the DpsDownloadManager, so it is
         * appropriate to get/inject it at construction time.
         */
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _downloadWorkQueue = new LinkedBlockingDeque<Runnable>();
        _downloadThreadPool = new ThreadPoolExecutor(
            DOWNLOAD_THREAD_POOL_SIZE,
            DOWNLOAD_THREAD_POOL_SIZE,
            0,
            KEEP_ALIVE_TIME_UNIT,
            _downloadWorkQueue);

        _currentRunnableMap = new ConcurrentHashMap<String, DpsDownloadRunnable>();
        _submittedRunnableMap = new ConcurrentHashMap<DpsDownloadRunnable, Future<?>>();
    }

    public DpsDownloadTask createDownload(URL fromURL,
                                          File tempFile,
                                          File toFile,
                                          String md5,
                                          List<NameValuePair> headers,
                                          IDpsDownloadTaskResponse taskResponse)
    {
        /*
         * Validate parameters.
         */
        String errorMessage = null;
        // Checks run in this order and only the first null is reported; md5 and headers are not
        // checked and may be null.
        if (fromURL == null)
        {
            errorMessage = "url parameter passed to DpsDownloadManager.createDownload is null";
        }
        else if (tempFile == null)
        {
            errorMessage = "temp parameter passed to DpsDownloadManager.createDownload is null";
        }
        else if (toFile == null)
        {
            errorMessage = "destination parameter passed to DpsDownloadManager.createDownload is null";
        }
        else if (taskResponse == null)
        {
            errorMessage = "response parameter passed to DpsDownloadManager.createDownload is null";
        }

        if (errorMessage != null)
        {
            DpsLog.e(DpsLogCategory.DOWNLOAD, errorMessage);
            // The caller gets null and must check for it; the error is also sent to the logging
            // service as a DownloadError of type missingData.
            _loggingService.createLogBuilder()
                .setClientEvent(LoggingService.ClientEvent.DownloadError)
                .setClientEventErrorType(LoggingService.ClientEventErrorType.missingData)
                .setMessage(errorMessage)
                .send();
            return null;
        }

        DpsDownloadTask downloadTask = null;
        DpsDownloadRunnable downloadRunnable;

        /*
         * Check if there is already a runnable for this key.
         * 
         * The DpsDownloadManager guarantees that there is at most one runnable per destination file at any
         * given moment. If one is not found, create one.
         */
        synchronized (this)
        {
            // File.toString gives the path as written, so a relative and an absolute path to the
            // same file give different keys and separate runnables.
            String key = toFile.toString();
            downloadRunnable = _currentRunnableMap.get(key);
            if (downloadRunnable == null)
            {
                // Get and put happen under one lock so two calls for the same destination cannot
                // both create a runnable; when one already exists, the new URL, temp file, md5 and
                // headers are ignored.
                downloadRunnable = _downloadRunnableFactory.createRunnable(
                    this,
                    fromURL,
                    tempFile,
                    toFile,
                    md5,
                    headers);

                DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadManager.createRunnable(%d)", downloadRunnable.hashCode());
                _currentRunnableMap.put(key, downloadRunnable);
            }
        }

        /*
         * Create a DpsDownloadTask for the caller.
         */
        downloadTask = new DpsDownloadTask(downloadRunnable, taskResponse);
        DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadManager.createDownload(task=%d, runnable=%d)", downloadTask.hashCode(), downloadRunnable.hashCode());

        return downloadTask;
    }

    void resumeTaskRunnable(DpsDownloadRunnable taskRunnable)
    {
        synchronized (this)
        {
            // Each call is a fresh submission; the new future replaces any earlier one stored for
            // this runnable.
            Future<?> future = _downloadThreadPool.submit(taskRunnable);
            _submittedRunnableMap.put(taskRunnable, future);
        }
    }

    void stopTaskRunnable(DpsDownloadRunnable taskRunnable)
    {
        synchronized (this)
        {
            Future<?> future = _submittedRunnableMap.get(taskRunnable);
            // Null when the runnable was never submitted or was already stopped, so a repeated
            // stop does nothing.
            if (future != null)
            {
                _submittedRunnableMap.remove(taskRunnable);
                if (!future.isDone() && !future.isCancelled())
                {
                    DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadManager.stopTaskRunnable(%d)", taskRunnable.hashCode());
                    // Passing true interrupts the worker thread if the download is running; a
                    // future cancelled while still queued will not run.
                    future.cancel(true);
                    _downloadThreadPool.remove(taskRunnable);
                }
            }
        }
    }

    void cancelTaskRunnable(DpsDownloadRunnable taskRunnable)
    {
        synchronized (this)
        {
            String key = taskRunnable.getDownloadToFile().toString();
            // Removing the key first means a later createDownload for this destination builds a
            // new runnable; the nested stop takes the same reentrant lock.
            _currentRunnableMap.remove(key);

            stopTaskRunnable(taskRunnable);
        }
    }
}
