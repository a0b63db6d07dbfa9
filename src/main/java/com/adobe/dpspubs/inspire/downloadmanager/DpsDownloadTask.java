/*
 * A caller's handle on one download, holding its own status and response while the download work
 * may be shared with other tasks through one runnable. start, pause, resume and cancel set the
 * status under the task's lock and then forward the request to the runnable with this task as the
 * argument. The runnable reports back through the package-private callbacks, which pass start and
 * progress on to the response only while this task is downloading, and always pass on completion.
 * release detaches the task from the runnable.
 */
package com.adobe.dpspubs.inspire.downloadmanager;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;

import java.io.File;

public class DpsDownloadTask
{
    /**
     * Stays UNKNOWN until a caller starts, pauses, resumes or cancels the task.
     */
    private DpsDownloadTaskStatus _status = DpsDownloadTaskStatus.UNKNOWN;
    private final DpsDownloadRunnable _taskRunnable;
    private final IDpsDownloadTaskResponse _response;

    public DpsDownloadTask(DpsDownloadRunnable taskRunnable, IDpsDownloadTaskResponse response)
    {
        _taskRunnable = taskRunnable;
        // Registers with the shared runnable so its callbacks reach this task; release undoes
        // this.
        _taskRunnable.attachTask(this);
        _response = response;
    }

    public File getDownloadToFile()
    {
        return _taskRunnable.getDownloadToFile();
    }

    public DpsDownloadTaskStatus getStatus()
    {
        return _status;
    }

    public void start()
    {
        // The lock is on the task itself, so concurrent status changes of one task take turns.
        synchronized (this)
        {
            _status = DpsDownloadTaskStatus.DOWNLOADING;
            _taskRunnable.start(this);
        }
    }

    public void pause()
    {
        synchronized (this)
        {
            // CANCELLED ends pause and resume: the call only logs an error and neither status nor
            // runnable changes.
            if (DpsDownloadTaskStatus.CANCELLED == _status)
            {
                DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadTask.pause failed(_status=%s)", _status.toString());
            }
            else
            {
                _status = DpsDownloadTaskStatus.PAUSED;
                _taskRunnable.pause(this);
            }
        }
    }

    public void resume()
    {
        synchronized (this)
        {
            if (DpsDownloadTaskStatus.CANCELLED == _status)
            {
                DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadTask.resume failed(_status=%s)", _status.toString());
            }
            else
            {
                _status = DpsDownloadTaskStatus.DOWNLOADING;
                _taskRunnable.resume(this);
            }
        }
    }

    public void cancel()
    {
        synchronized (this)
        {
            // A second cancel does nothing, so the runnable is asked to cancel at most once per
            // task.
            if (_status != DpsDownloadTaskStatus.CANCELLED)
            {
                _status = DpsDownloadTaskStatus.CANCELLED;
                _taskRunnable.cancel(this);
            }
        }
    }

    public void release()
    {
        // Takes no lock and leaves the status as it is.
        _taskRunnable.detachTask(this);
    }

    void onTaskRunnableStarted()
    {
        // Callbacks are filtered per task, so when two tasks share a runnable and one is paused,
        // only the downloading one hears about start and progress.
        if (_status == DpsDownloadTaskStatus.DOWNLOADING)
        {
            _response.onTaskStarted(this);
        }
    }

    void onTaskRunnableProgress(long bytesSoFar, long bytesTotal)
    {
        if (_status == DpsDownloadTaskStatus.DOWNLOADING)
        {
            _response.onTaskProgress(this, bytesSoFar, bytesTotal);
        }
    }

    void onTaskRunnableDone(DpsDownloadTaskStatus status, Throwable error)
    {
        // Overwrites any status, including CANCELLED, with the runnable's final one and always
        // notifies the response.
        _status = status;
        _response.onTaskDone(this, _status, error);
    }
}
