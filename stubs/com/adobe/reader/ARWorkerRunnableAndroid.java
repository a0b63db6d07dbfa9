/*
 * Stand-in for the reader engine's native runnable posted to its worker thread (the engine's
 * native library cannot be had). Only the members the app calls.
 */
package com.adobe.reader;

public class ARWorkerRunnableAndroid extends ARRunnableAndroid {
    private final WorkerThread _workerThread;

    public ARWorkerRunnableAndroid(long runnableWrapperObj, Thread callingThread, boolean shouldBlockOnCompletion, WorkerThread workerThread) {
        super(runnableWrapperObj, callingThread, shouldBlockOnCompletion);
        _workerThread = workerThread;
    }

    @Override
    protected void wakeupCallingThread() {
        _workerThread.wakeupCallingThread(_callingThread);
    }
}
