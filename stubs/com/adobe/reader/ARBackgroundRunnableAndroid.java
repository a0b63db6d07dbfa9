/*
 * Stand-in for the reader engine's native runnable posted to its background thread (the engine's
 * native library cannot be had). Only the members the app calls.
 */
package com.adobe.reader;

public class ARBackgroundRunnableAndroid extends ARRunnableAndroid {
    private final BackgroundThread _backgroundThread;

    public ARBackgroundRunnableAndroid(long runnableWrapperObj, Thread callingThread, boolean shouldBlockOnCompletion, BackgroundThread backgroundThread) {
        super(runnableWrapperObj, callingThread, shouldBlockOnCompletion);
        _backgroundThread = backgroundThread;
    }

    @Override
    protected void wakeupCallingThread() {
        _backgroundThread.wakeupCallingThread(_callingThread);
    }
}
