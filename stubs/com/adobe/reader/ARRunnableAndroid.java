/*
 * Stand-in for the reader engine's wrapper of a native runnable (the engine's native library
 * cannot be had, so there is no native work to run). Only the members the app calls. Running it
 * wakes the posting thread when that thread waits for completion.
 */
package com.adobe.reader;

public abstract class ARRunnableAndroid implements Runnable {
    protected final long _runnableWrapperObj;
    protected final Thread _callingThread;
    protected final boolean _shouldBlockOnCompletion;

    protected ARRunnableAndroid(long runnableWrapperObj, Thread callingThread, boolean shouldBlockOnCompletion) {
        _runnableWrapperObj = runnableWrapperObj;
        _callingThread = callingThread;
        _shouldBlockOnCompletion = shouldBlockOnCompletion;
    }

    @Override
    public void run() {
        if (_shouldBlockOnCompletion) {
            wakeupCallingThread();
        }
    }

    protected abstract void wakeupCallingThread();
}
