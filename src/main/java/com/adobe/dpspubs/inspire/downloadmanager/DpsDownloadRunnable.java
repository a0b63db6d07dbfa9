/*
 * Downloads one URL into a temporary file and then moves it to its final location, while any
 * number of attached DpsDownloadTask objects steer the transfer. Tasks call attachTask, start,
 * pause, resume and cancel, and each call records that task's command and the per-command counts
 * under _taskLock. onTaskCommandChanged then picks one effective command, with DOWNLOAD first,
 * then PAUSE, then CANCEL. The do* methods turn that command into State transitions under
 * _stateLock and ask DpsDownloadManager to resume, stop or cancel this runnable. run does the
 * transfer, resumes a partial file with an HTTP range request, optionally checks an MD5 digest,
 * and reports progress and a final status to every attached task.
 */
package com.adobe.dpspubs.inspire.downloadmanager;

import android.os.Process;
import android.util.Base64;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.ViewerExceptionCode;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.logging.LoggingService;
import com.adobe.dpspubs.inspire.operation.exceptions.DistributionException;
import com.adobe.dpspubs.inspire.utils.FileUtils;
import com.adobe.dpspubs.inspire.utils.HttpUtils;
import com.adobe.dpspubs.inspire.utils.NameValuePair;
import com.google.common.io.Files;
import com.newrelic.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

/**
 * DPSDownloadRunnable encapsulates all the details needed to download a file from the specified URL.
 * It is the "background" layer of the DPSDownloadManager
 *
 */
public class DpsDownloadRunnable implements Runnable {
	/**
	 * Filled by the application graph injection in the constructor; used for client event logs,
	 * request building and path escaping.
	 */
	@Inject LoggingService _loggingService;
	@Inject HttpUtils _httpUtils;
	@Inject FileUtils _fileUtils;
	
    /**
     * Lifecycle of the runnable, changed under _stateLock. The *_PENDING values mark a request
     * already handed to the manager whose outcome arrives later through run, handleException or
     * onTaskRunnableDone.
     */
    private enum State {
        IDLE("Idle"),
        DOWNLOAD_PENDING("Download_Pending"),
        DOWNLOADING("Downloading"),
        PAUSE_PENDING("Pause_Pending"),
        PAUSED("Paused"),
        CANCEL_PENDING("Cancel_Pending"),
        CANCELLED("Cancelled"),
        SUCCEEDED("Succeeded"), // This is the end state.
        FAILED("Failed"); // This is the end state.

        private final String _text;
        
        private State(String text) {
            _text = text;
        }
        
        /**
         * Returns the readable text, so log messages show it instead of the constant name.
         */
        @Override
        public String toString() {
            return _text;
        }
    }
    
    private State _currentState = State.IDLE;
    /**
     * At most one follow-up to apply once a pause finishes: DOWNLOAD_PENDING restarts the
     * transfer, CANCEL_PENDING cancels it, and IDLE means nothing is queued.
     */
    private State _pendingState = State.IDLE;
    private final Object _stateLock = new Object();
    
    /**
     * The last command each attached task issued. UNKNOWN is what a freshly attached task holds,
     * and it never drives an action in onTaskCommandChanged.
     */
    private enum TaskCommand {
        UNKNOWN("Unknown"),
        DOWNLOAD("Download"),
        PAUSE("Pause"),
        CANCEL("Cancel");
        
        private final String _text;
        
        private TaskCommand(String text) {
            _text = text;
        }

        @Override
        public String toString() {
            return _text;
        }
    }
    
    /**
     * Latest command per attached task. The key set is also the list of listeners for the started,
     * progress and done callbacks.
     */
    private final Map<DpsDownloadTask, TaskCommand> _tasksMap;
    /**
     * Number of tasks holding each command. Every change pairs a decrement of the old command with
     * an increment of the new one under _taskLock. Attaching the same task twice adds a second
     * UNKNOWN count while the map keeps only one entry.
     */
    private final Map<TaskCommand, AtomicInteger> _taskCommandsMap;
    /**
     * Guards both task maps together. onTaskCommandChanged and cancel take _stateLock while
     * holding this lock, so the lock order is _taskLock, then _stateLock.
     */
    private final Object _taskLock = new Object();

    private final DpsDownloadManager _downloadManager;
    private final URL _from;
    private final File _to;
    /**
     * Partial download. It is kept across a pause so run can resume from its length, and
     * onTaskRunnableDone deletes it on any other outcome.
     */
    private final File _temp;
    /**
     * Expected digest, as Base64 of the raw MD5 bytes; null skips the check.
     */
    private final String _md5;
    /**
     * Extra request headers; null means none.
     */
    private final List<NameValuePair> _headers;

    /**
     * These locks are static, so every runnable shares them: mkdirs calls on the cache and final
     * directory trees never run concurrently across downloads.
     */
    private static final Object DIRECTORY_LOCK_CACHE = new Object();
    private static final Object DIRECTORY_LOCK_FINAL = new Object();

    DpsDownloadRunnable(DpsDownloadManager downloadManager, URL from, File temp, File to, String md5, List<NameValuePair> headers) {
    	MainApplication.getApplication().getApplicationGraph().inject(this);
        _downloadManager = downloadManager;
        _from = from;
        _to = to;
        _temp = temp;
        _md5 = md5;
        _headers = headers;
        
        // Initialize the tasks data structures
        _tasksMap = new ConcurrentHashMap<DpsDownloadTask, TaskCommand>();
        _taskCommandsMap = new ConcurrentHashMap<TaskCommand, AtomicInteger>();
        // Every command gets a zero counter up front, so later _taskCommandsMap.get calls never
        // return null.
        for (TaskCommand command : TaskCommand.values()) {
            _taskCommandsMap.put(command, new AtomicInteger(0));
        }
    }
    
    //
    // Method for DpsDownloadTask to request information
    //
    public URL getDownloadFromURL() {
    	return _from;
    }
    
    /**
     * run moves _temp here after a successful download.
     */
    public File getDownloadToFile() {
    	return _to;
    }
    
    
    //
    // The follow methods are called by DpsDownloadTask
    //
    void attachTask(DpsDownloadTask requestTask) {
        // A new task must have TaskCommand.UNKNOWN
        synchronized (_taskLock) {
            // Counts the task under UNKNOWN without calling onTaskCommandChanged. Attaching alone
            // never starts, pauses or cancels anything.
            _tasksMap.put(requestTask, TaskCommand.UNKNOWN);
            _taskCommandsMap.get(TaskCommand.UNKNOWN).addAndGet(1); 
        }
    }
    
    /**
     * Detaching behaves exactly like cancel: the task stops getting callbacks, and if it was the
     * last task, the download itself is cancelled.
     */
    void detachTask(DpsDownloadTask requestTask) {
        // A simple implementation to force canceling the task runnable
        cancel(requestTask);
    }
    
    /**
     * Moves the task's command to DOWNLOAD. Example: a task at PAUSE moves its count from PAUSE to
     * DOWNLOAD, and since any DOWNLOAD count wins, the transfer resumes even while other tasks
     * still hold PAUSE. Repeating the call while the task already holds DOWNLOAD changes nothing
     * and skips onTaskCommandChanged.
     */
    void start(DpsDownloadTask requestTask) {
        // Update the data structures first
        boolean doUpdate = false;
        
        synchronized (_taskLock) {
            TaskCommand newRequest = TaskCommand.DOWNLOAD;
            TaskCommand currentRequest = _tasksMap.get(requestTask);
            // A task that was never attached, or was already cancelled, is only logged with the
            // URL path; no counts or state change.
            if (currentRequest == null) {
                DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable.start invalid requestTask");
                LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                payload.requestUrl = _from.getPath();
                _loggingService.createLogBuilder()
                    .setClientEvent(LoggingService.ClientEvent.DownloadError)
                    .setPayload(payload)
                    .setMessage("DpsDownloadRunnable.start invalid requestTask")
                    .send();
                return; // It doesn't matter
            }
            if (newRequest != currentRequest) {
                doUpdate = true;
                _taskCommandsMap.get(currentRequest).decrementAndGet();
                _tasksMap.put(requestTask, newRequest);
                _taskCommandsMap.get(newRequest).addAndGet(1);
            }
        }
        
        // Call onTaskCommandChanged() if necessary
        if (doUpdate) {
            // This runs after _taskLock is released; onTaskCommandChanged takes the lock again and
            // reads the combined counts.
            onTaskCommandChanged();
        }
    }

    /**
     * Moves the task's command to PAUSE. The transfer pauses only when no attached task holds
     * DOWNLOAD: with counts DOWNLOAD=1 and PAUSE=1, onTaskCommandChanged still calls doDownload.
     */
    void pause(DpsDownloadTask requestTask) {
        // Update the data structures first
        boolean doUpdate = false;
        
        synchronized (_taskLock) {
            TaskCommand newRequest = TaskCommand.PAUSE;
            TaskCommand currentRequest = _tasksMap.get(requestTask);
            if (currentRequest == null) {
                DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable.pause invalid requestTask");
                LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                payload.requestUrl = _from.getPath();
                _loggingService.createLogBuilder()
                    .setClientEvent(LoggingService.ClientEvent.DownloadError)
                    .setPayload(payload)
                    .setMessage("DpsDownloadRunnable.pause invalid requestTask")
                    .send();
                return; // It doesn't matter
            }
            if (newRequest != currentRequest) {
                doUpdate = true;
                _taskCommandsMap.get(currentRequest).decrementAndGet();
                _tasksMap.put(requestTask, newRequest);
                _taskCommandsMap.get(newRequest).addAndGet(1);
            }
        }
        
        // Call onTaskCommandChanged() if necessary
        if (doUpdate) {
            onTaskCommandChanged();
        }
    }
    
    /**
     * Makes the same update as start, so the task's command becomes DOWNLOAD; resume and start are
     * interchangeable here.
     */
    void resume(DpsDownloadTask requestTask) {
        // Update the data structures first
        boolean doUpdate = false;

        synchronized (_taskLock) {
            TaskCommand newRequest = TaskCommand.DOWNLOAD;
            TaskCommand currentRequest = _tasksMap.get(requestTask);
            if (currentRequest == null) {
                DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable.resume invalid requestTask");
                LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                payload.requestUrl = _from.getPath();
                _loggingService.createLogBuilder()
                    .setClientEvent(LoggingService.ClientEvent.DownloadError)
                    .setPayload(payload)
                    .setMessage("DpsDownloadRunnable.resume invalid requestTask")
                    .send();
                return; // It doesn't matter
            }
            if (newRequest != currentRequest) {
                doUpdate = true;
                _taskCommandsMap.get(currentRequest).decrementAndGet();
                _tasksMap.put(requestTask, newRequest);
                _taskCommandsMap.get(newRequest).addAndGet(1);
            }
        }
        
        // Call onTaskCommandChanged() if necessary
        if (doUpdate) {
            onTaskCommandChanged();
        }
    }
    
    /**
     * Removes the task instead of recording CANCEL, so it gets no further progress or status
     * callbacks. The download is cancelled only when the last task leaves; with two tasks
     * attached, cancelling one leaves the transfer running for the other. An unknown task is
     * ignored.
     */
    void cancel(DpsDownloadTask requestTask) {
        synchronized (_taskLock) {
            TaskCommand commandRemoved = _tasksMap.get(requestTask);
            if (commandRemoved != null) {
                _taskCommandsMap.get(commandRemoved).decrementAndGet();
                _tasksMap.remove(requestTask);
                
                if (_tasksMap.isEmpty()) {
                    doCancel();
                }
            }
        }
    }
    
    
    //
    // The follow methods are called by DpsDownloadRunnable
    //
    void onTaskCommandChanged() {
        synchronized (_taskLock) {
            if (_taskCommandsMap.get(TaskCommand.DOWNLOAD).get() > 0) {
                doDownload();
            } else if (_taskCommandsMap.get(TaskCommand.PAUSE).get() > 0) {
                doPause();
            } else if (_taskCommandsMap.get(TaskCommand.CANCEL).get() > 0) {
                doCancel();
            } else {
                DpsLog.w(DpsLogCategory.DOWNLOAD,
                    "DpsDownloadTaskRunnable.onTaskCommandChanged no-op:\nTaskCommand.UNKNOWN=%d\nTaskCommand.DOWNLOAD=%d\nTaskCommand.PAUSE=%d\nTaskComamnd.CANCEL=%d",
                    _taskCommandsMap.get(TaskCommand.UNKNOWN).get(),
                    _taskCommandsMap.get(TaskCommand.DOWNLOAD).get(),
                    _taskCommandsMap.get(TaskCommand.PAUSE).get(),
                    _taskCommandsMap.get(TaskCommand.CANCEL).get());
            }
        }   
    }
    
    /**
     * From IDLE or PAUSED, enters DOWNLOAD_PENDING and asks the manager to schedule run. If a
     * download is already pending or running, it only clears any queued follow-up. SUCCEEDED,
     * FAILED and the cancel states only log a warning.
     */
    private void doDownload() {
        synchronized (_stateLock) {
            switch (_currentState) {
            case IDLE:
                _currentState = State.DOWNLOAD_PENDING; // More updates may come to state change 
                _downloadManager.resumeTaskRunnable(this);
                break;//Background thread must be started
            case PAUSED:
                _currentState = State.DOWNLOAD_PENDING;
                _downloadManager.resumeTaskRunnable(this);
                break;
            case DOWNLOAD_PENDING:
            case DOWNLOADING:
                _pendingState = State.IDLE; // Cancel a pending operation
                break;
            case PAUSE_PENDING:
                _pendingState = State.DOWNLOAD_PENDING;
                // Resume the download once the pause has completed
                break;
            default:
                DpsLog.w(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable.doDownload failed(_currentState=%s)", _currentState.toString());
                break;
            }
        }
    }
    
    /**
     * From DOWNLOADING, enters PAUSE_PENDING and asks the manager to stop run; if that interrupts
     * run, handleException maps it to PAUSED because of this state. In PAUSED or PAUSE_PENDING it
     * only drops a queued follow-up. So pause, then resume, then pause during one pending pause
     * ends paused.
     */
    private void doPause() {
        synchronized (_stateLock) {
            switch (_currentState) {
            case DOWNLOAD_PENDING:
                // Stop the download
                _downloadManager.stopTaskRunnable(this); // more updates may come to change the state
                // Update the task status here, since the stopTaskRunnable may not have any effect
                onTaskRunnableDone(DpsDownloadTaskStatus.PAUSED, null);
                break;
            case PAUSED:
                _pendingState = State.IDLE;
                break;
            case PAUSE_PENDING:
                _pendingState = State.IDLE;
                break;
            case DOWNLOADING:
                _currentState = State.PAUSE_PENDING;
                _downloadManager.stopTaskRunnable(this);
                break;
            default:
                DpsLog.w(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable.doPause failed(_currentState=%s)", _currentState.toString());
                break;
            }
        }
    }
    
    /**
     * From DOWNLOAD_PENDING or PAUSED nothing is transferring, so CANCELLED is set directly, which
     * also deletes _temp. During PAUSE_PENDING the cancel is queued until the pause completes.
     * From DOWNLOADING it enters CANCEL_PENDING, so handleException reports the resulting
     * interrupt as CANCELLED. IDLE, SUCCEEDED and FAILED fall to default, which only asks the
     * manager to cancel.
     */
    private void doCancel() {
        synchronized (_stateLock) {
            switch (_currentState) {
            case DOWNLOAD_PENDING:
            case PAUSED:
                // Implicitly cancel the download
                _downloadManager.cancelTaskRunnable(this);
                // Update the task status here, since the cancelTaskRunnable may not have any effect
                onTaskRunnableDone(DpsDownloadTaskStatus.CANCELLED, null);
                break;
            case PAUSE_PENDING:
                _pendingState = State.CANCEL_PENDING;
                break;
            case DOWNLOADING:
                _currentState = State.CANCEL_PENDING;
                _downloadManager.cancelTaskRunnable(this);
                break;
            case CANCEL_PENDING:
            case CANCELLED:
                _pendingState = State.IDLE; // Should be harmless
                break;
            default:
                _downloadManager.cancelTaskRunnable(this);
                break;
            }
        }
    }

    /**
     * Called from run on the download thread without any lock; ConcurrentHashMap iteration
     * tolerates tasks attaching or leaving at the same time. run always passes 0 as totalSize.
     */
    private void onTaskRunnableProgress(long downloadedSize, long totalSize) {
        // Pass the progress to each DpsDownloadTask
        for (DpsDownloadTask task : _tasksMap.keySet()) {
            task.onTaskRunnableProgress(downloadedSize, totalSize);
        }
    }
    
    /**
     * Records the paused or final state, deletes _temp unless paused, then applies a follow-up
     * queued during a pause. Example: pause then cancel while downloading gives PAUSE_PENDING with
     * CANCEL_PENDING queued. When the interrupt yields PAUSED, doCancel re-enters this method with
     * CANCELLED, so tasks get a single CANCELLED report and never see the intermediate PAUSED.
     */
    private void onTaskRunnableDone(DpsDownloadTaskStatus status, Throwable error) {
        boolean clearOrReportStatus = true;
        
        synchronized (_stateLock) {
            switch (status) {
            case CANCELLED:
                _currentState = State.CANCELLED;
                break;
            case PAUSED:
                _currentState = State.PAUSED;
                break;
            case FAILED:
                _currentState = State.FAILED;
                break;
            case SUCCEEDED:
                _currentState = State.SUCCEEDED;
                break;
            default:
                DpsLog.w(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable.onTaskDone invalid status(%s)", status.toString());
                break;
            }
            
            // Clear the temp file
            if (_currentState != State.PAUSED) {
                // Only a paused download keeps its bytes, so the next run can send a Range request
                // from the file's length; every other outcome restarts from zero.
                _temp.delete();
            }
    
            // Now we check if we have pending status operation
            if (_pendingState == State.IDLE || _currentState != State.PAUSED) {
                // Normal operation
            } else if (_pendingState == State.DOWNLOAD_PENDING) {
                // The pause was an intermediate step, so tasks are not told about it; doDownload
                // from PAUSED schedules run again.
                clearOrReportStatus = false;
                _pendingState = State.IDLE;
                doDownload();
            } else if (_pendingState == State.CANCEL_PENDING) {
                clearOrReportStatus = false;
                _pendingState = State.IDLE;
                doCancel();
            } else {
                DpsLog.w(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable.onTaskDone invalid _pendingState(%s) _currentState(%s)",
                    _pendingState.toString(), _currentState.toString());
            }
        }
        
        // Pass the status to each DpsDownloadTask
        // or
        // Intermediate status change, do nothing
        if (clearOrReportStatus) {
            // Callbacks run after this method's own lock block ends, though callers such as
            // doPause and doCancel may still hold _stateLock.
            for (DpsDownloadTask task : _tasksMap.keySet()) {
                task.onTaskRunnableDone(status, error);
            }
        }
    }


    /**
     * The transfer itself, executed by the manager. An interrupt that is already pending is passed
     * to handleException before any file or network work.
     */
    @Override
    public void run() {
        // Number of buffer reads between progress reports
        final int refreshIntervalDefault = 10;
        
        // DOWNLOADING is set only under _stateLock, so doPause and doCancel see either the pending
        // state or DOWNLOADING and pick their branch from it.
        synchronized (_stateLock) {
            if (Thread.interrupted()) {
                handleException(new InterruptedException());
                return;
            } else {
                _currentState = State.DOWNLOADING;
            }
        }
        
        // Notify the tasks started downloading this asset
        for (DpsDownloadTask task : _tasksMap.keySet()) {
            task.onTaskRunnableStarted();
        }

        Response response = null; // HTTP response
        InputStream inputStream = null; // The input stream from the response body
        OutputStream outputStream = null; // The output stream from _temp
        int refreshInterval = refreshIntervalDefault; // Report intermediate progress if refreshInterval == 0
        long currentSize = 0;
        
        // Lowers this worker thread's priority for the whole transfer.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        
        try {
            // A temp file kept from an earlier run gives the resume offset. For example, 5000
            // bytes makes makeRequest send Range: bytes=5000-.
            if (_temp.exists()) {
                currentSize = _temp.length();
            } else {
                synchronized (DIRECTORY_LOCK_CACHE) {
                    _temp.getParentFile().mkdirs();
                }
            }

            // These interrupt checks between steps let a pause or cancel take effect even when no
            // blocking I/O is in progress.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
        
            // Get valid response
            boolean reTryEncode = false;
            // The first attempt uses the URL as given. A 404, or any I/O error other than a
            // non-timeout interrupt, triggers exactly one more attempt with the path escaped by
            // FileUtils.
            String urlStr = getDownloadFromURL().toString();
            try {
                response = makeRequest(urlStr, currentSize);
                
                // Try again with escaped parameters if not found.
                if (!response.isSuccessful() && response.code() == 404){
                    reTryEncode = true;
                }
            } catch (InterruptedIOException e) {
                // A pause or cancel interrupt ends the download; a timeout is retried like any
                // other I/O error.
                if (!(e instanceof SocketTimeoutException)) {
                    throw e;
                }
                reTryEncode = true;
            } catch (IOException e) {
                reTryEncode = true;              
            }
            
            // The failed response is closed first so its connection is released; any error from
            // the second request goes to handleException.
            if (reTryEncode) {
                closeResponseAndInputStream(response, inputStream);
                urlStr = _fileUtils.getEscapedPath(urlStr);
                response = makeRequest(urlStr, currentSize);
            }
            
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            
            int statusCode = response.code();
            
            // Check if the response is OK
            if (!response.isSuccessful()) {
                // Any non-2xx status ends the download. 401 and 403 are logged as entitlement
                // errors, other codes as download errors, and the DistributionException carries
                // the status code into the FAILED report.
                if(statusCode == 401) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "401: Entitlement authorization credentials invalid " + urlStr);
                    LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                    payload.httpStatusCode = Integer.toString(statusCode);
                    payload.requestUrl = urlStr;
                    payload.message = "401: Entitlement authorization credentials invalid ";
                    _loggingService.createLogBuilder()
                        .setClientEvent(LoggingService.ClientEvent.EntitlementError)
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.entitlement)
                        .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.RequestFailed)
                        .setPayload(payload)
                        .send();
                } else if(statusCode == 403) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "403: Entitlement ticket missing valid product ids " + urlStr);
                    LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                    payload.httpStatusCode = Integer.toString(statusCode);
                    payload.requestUrl = urlStr;
                    payload.message = "403: Entitlement ticket missing valid product ids ";
                    _loggingService.createLogBuilder()
                        .setClientEvent(LoggingService.ClientEvent.EntitlementError)
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.entitlement)
                        .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.RequestFailed)
                        .setPayload(payload)
                        .send();
                } else {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "HTTP request failed " + urlStr);
                    LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                    payload.httpStatusCode = Integer.toString(statusCode);
                    payload.requestUrl = urlStr;
                    payload.message = "HTTP request failed ";
                    _loggingService.createLogBuilder()
                        .setClientEvent(LoggingService.ClientEvent.DownloadError)
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.failureResponse)
                        .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.RequestFailed)
                        .setPayload(payload)
                        .send();
                }
                // Logs the request headers together with the x-dps-request-id response header.
                DpsLog.e(DpsLogCategory.DOWNLOAD, "Request:\n%s\nResponse:\n%s: %s",
                    response.request().headers().toString(),
                    "x-dps-request-id",
                    response.header("x-dps-request-id"));
                throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE,
                    "Http request failed", new IOException(), response.request().url(),
                    response.code());
            }
            
            // Check if the response contains the correct return code
            if (currentSize != 0) {
                if (statusCode == 200) { // 200: server doesn't support range request
                    DpsLog.w(DpsLogCategory.DOWNLOAD, "HTTP rangeRequest returns 200 instead of 206: %s", urlStr);
                    // The body is the whole file, so the partial file is dropped, and the append
                    // below creates a fresh one starting at offset 0.
                    _temp.delete();
                    currentSize = 0;
                } else if (statusCode != 206){
                    // Other 2xx codes on a range request are logged, but the body is still
                    // appended to the partial file.
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "HTTP rangeRequest returns %d instead of 206: %s", statusCode, urlStr);
                    
                    LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                    payload.httpStatusCode = Integer.toString(statusCode);
                    payload.requestUrl = urlStr;
                    payload.message = "Expected response code was 206";
                    _loggingService.createLogBuilder()
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse)
                        .setPayload(payload)
                        .send();
                }
            }
            
            // Initialize the output data stream
            outputStream = new BufferedOutputStream(new FileOutputStream(_temp, true));
            
            // Initialize the input data stream
            inputStream = response.body().byteStream();
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            
            // Read the contents of the HTTP response, and save them to the operating system file.
            byte[] buffer = new byte[1024];
            int bytesRead;
            // read returns -1 at end of stream, which ends the loop. currentSize keeps counting
            // from the resume offset, so progress shows the file's total bytes so far.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
                currentSize += bytesRead;

                // Check if it's time to output progress
                if (refreshInterval-- == 0) {
                    refreshInterval = refreshIntervalDefault;
                    onTaskRunnableProgress(currentSize, 0);
                }
            }
            
            // We are done with the input and output streams
            closeResponseAndInputStream(response, inputStream);
            // The output must be closed before md5File reads _temp; otherwise bytes still held in
            // the BufferedOutputStream would be missing from the digest.
            closeCloseable(outputStream);
            
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            
            // Handle MD5 check if required, otherwise move temp to final location !
            if (_md5 != null) {
                // Base64.decode throws IllegalArgumentException on malformed input, which the
                // outer catch turns into FAILED. md5File returns null when hashing fails, and
                // Arrays.equals then reports a mismatch.
                byte [] md5 = Base64.decode(_md5, Base64.DEFAULT);
                if (!Arrays.equals(md5, md5File(_temp))) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "MD5 doesn't match: %s", urlStr);
                    _temp.delete(); // To restart the download

                    LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                    payload.requestUrl = urlStr;
                    _loggingService.createLogBuilder()
                        .setClientEvent(LoggingService.ClientEvent.DownloadError)
                        .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.MD5Mismatch)
                        .setPayload(payload)
                        .send();
                    
                    throw new DistributionException(ViewerExceptionCode.INVALID_MD5,
                        "Http request failed", new IOException(), response.request().url(),
                        -1);
                }
            }
            
            // Save the temp file to final destination
            File finalFile = getDownloadToFile();
            // Creates the destination directory under the shared lock before the move.
            synchronized (DIRECTORY_LOCK_FINAL) {
                finalFile.getParentFile().mkdirs();
            }

            // This is the last point where a pause or cancel can take effect; after the move, the
            // download is reported as SUCCEEDED.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            
            // Guava Files.move renames the file, or copies and deletes it when a rename is not
            // possible, so _temp is gone after success.
            Files.move(_temp, finalFile);

            // Inform the download manager the finished status change
            onTaskRunnableDone(DpsDownloadTaskStatus.SUCCEEDED, null);
        } catch (Exception e) {
            // Each failure, interrupts included, becomes one paused, cancelled or failed report
            // through handleException.
            handleException(e);
        } finally {
            // Repeats the closes so that early exits also release the file handle and the
            // connection.
            closeCloseable(outputStream);
            closeResponseAndInputStream(response, inputStream);
            Thread.interrupted(); // Clear interrupt status just in case
        }
    }
    
    /**
     * Builds and runs a blocking GET with the client from HttpUtils, through the
     * OkHttp2Instrumentation helpers. A currentSize of 0 means a full download with no Range
     * header. header() replaces any earlier value of the same name, so a Range entry in _headers
     * would override the one set here.
     */
    private Response makeRequest(String url, long currentSize) throws IOException {
       
        Request.Builder httpGet =  _httpUtils.createRequestBuilder();
        httpGet.url(url);
        Request get;
        // Initialize the range request if needed
        if (currentSize != 0) {
            httpGet.addHeader("Range", "bytes=" + currentSize + "-");
        }
        // Add custom headers for the given request
        if(_headers != null) {
           for (NameValuePair header:_headers) {
        	   httpGet.header(header.name, header.value);
           }
        }
       
        if(!(httpGet instanceof Request.Builder)) {
        	get = httpGet.build();
        } else {
        	get = OkHttp2Instrumentation.build(httpGet);
        }
        
        // Setup HTTP get request
        OkHttpClient httpClient = _httpUtils.getHttpClient();
        Call call;
        if(!(httpClient instanceof OkHttpClient)) {
        	call = httpClient.newCall(get);
        } else {
        	call = OkHttp2Instrumentation.newCall(httpClient,get);
        }
        return call.execute();       
    }
    
    /**
     * Picks the status from the state set by doPause or doCancel: an interrupt during
     * PAUSE_PENDING or PAUSED becomes PAUSED, during CANCEL_PENDING or CANCELLED becomes
     * CANCELLED, and otherwise FAILED. SocketTimeoutException is an InterruptedIOException, so a
     * timeout on the retry request lands in the FAILED branch with a warning. Other exceptions are
     * logged as errors and reported as FAILED.
     */
    private void handleException(Exception e) {
        // Throw an exception here would crash the process, so we should handle the exception
        if (e instanceof InterruptedIOException || e instanceof InterruptedException) {
            if (State.PAUSE_PENDING == _currentState || State.PAUSED == _currentState) {
                onTaskRunnableDone(DpsDownloadTaskStatus.PAUSED, null);
            } else if (State.CANCEL_PENDING == _currentState || State.CANCELLED == _currentState) {
                onTaskRunnableDone(DpsDownloadTaskStatus.CANCELLED, null);
            } else {
                DpsLog.w(DpsLogCategory.DOWNLOAD, e, "DpsDownloadRunnable.run is interrupted(%s): %s", _currentState, getDownloadFromURL());
                onTaskRunnableDone(DpsDownloadTaskStatus.FAILED, e);
            }
        } else {
            String escapedPath = getDownloadFromURL().toString();
            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "DpsDownloadRunnable receives an exception " + escapedPath);
            LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
            payload.requestUrl = escapedPath;
            payload.message = "DpsDownloadRunnable receives an exception ";
            _loggingService.createLogBuilder()
                .setClientEvent(LoggingService.ClientEvent.DownloadError)
                .setPayload(payload)
                .send();
            onTaskRunnableDone(DpsDownloadTaskStatus.FAILED, e);
        }
    }
    
    /**
     * Closing the body releases the connection. Close errors are logged and swallowed, so this
     * cleanup in finally cannot replace the exception that caused the exit.
     */
    private void closeResponseAndInputStream(Response response, InputStream inputStream) {
        if (response != null && response.body() != null) {
            try {
                
                response.body().close(); // Release the connection
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to close response");
                _loggingService.createLogBuilder()
                    .setClientEvent(LoggingService.ClientEvent.DownloadError)
                    .setMessage("Failed to close response")
                    .send();
            }
        }
        
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to close input stream");
                _loggingService.createLogBuilder()
                    .setClientEvent(LoggingService.ClientEvent.DownloadError)
                    .setMessage("Failed to close input stream")
                    .send();
            }
        }
    }
    
    /**
     * Closes a possibly null object, logging an IOException instead of throwing it.
     */
    private void closeCloseable(Closeable obj) {
        if (obj != null) {
            try {
                obj.close();
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to close object");
                _loggingService.createLogBuilder()
                    .setClientEvent(LoggingService.ClientEvent.DownloadError)
                    .setMessage("Failed to close object")
                    .send();
            }
        }
    }

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    
    /**
     * Streams the file through MessageDigest in 4 KiB chunks and returns the 16-byte digest, or
     * null if opening, reading or hashing fails.
     */
    private byte[] md5File(File file) {
        byte[] md5 = null;
        InputStream inputStream = null;
        
        try {
            byte[] buffer = new byte[4096];
            int bytesRead;
            MessageDigest md = MessageDigest.getInstance("MD5");
            inputStream = new BufferedInputStream(new FileInputStream(file));
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                    md.update(buffer, 0, bytesRead);
            }
            
            md5 = md.digest();
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.DOWNLOAD, "Failed to MD5 downloaded file: %s", file.getAbsolutePath());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        
        return md5;
    }
}
