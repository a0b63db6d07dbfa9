package com.adobe.reader;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This is a Looper thread that runs Java and native runnables in posting order. When wait is true,
 * the posting thread is blocked until the worker calls wakeupCallingThread.
 */
public class WorkerThread extends Thread {
    private static final String THREAD_NAME = "WorkerThread";
    private static final int WORKERTHREAD_MESSAGE_FROMJAVA = 0;
    private static final int WORKERTHREAD_MESSAGE_FROMNATIVE = 1;
    private Handler mHandler = null;
    private boolean mIsUIThreadWaiting = false;
    private boolean mIsWorkerThreadWaiting = false;
    private boolean _ready = false;
    private Object _readySignal = null;
    private final Object mRunnableSyncObject = new Object();
    private final Object mSyncObject = new Object();
    private int mRunnableCount = 0;
    
    public WorkerThread(int runnableCount, Object readySignal) {
        super();

        _readySignal = readySignal;
        mRunnableCount = runnableCount;
        mCancelRunnables = new ConcurrentHashMap<Integer, AtomicInteger[]>();
    }
    
    public synchronized void stopThread() {
        if (isAlive()) {
            if (mHandler != null) {
                mHandler.removeMessages(WORKERTHREAD_MESSAGE_FROMJAVA);
                mHandler.removeMessages(WORKERTHREAD_MESSAGE_FROMNATIVE);
                mHandler.getLooper().quit();
            }
        }
    }

    public synchronized boolean isReady()
    {
        return _ready;
    }

    @SuppressLint("LongLogTag")
    public synchronized void postToWorkerThreadFromJava(Runnable runnable, boolean wait)
    {
        if (mHandler == null) {
            Log.e("WorkerThread", "mHandler is null");
        } else {
            // Posts work to the worker thread.
            Message msg = mHandler.obtainMessage();
            msg.what = WORKERTHREAD_MESSAGE_FROMJAVA;
            msg.obj = runnable;

            // The flag must be set before sendMessage. Otherwise the worker could finish and clear
            // it first, and the caller would then wait forever.
            if (wait) {
                mIsUIThreadWaiting = true;
            }

            if (!mHandler.sendMessage(msg)) {
                mIsUIThreadWaiting = false;
            } else if (wait) {
                // We need to wait for the task to finish.
                waitCallingThread();
            }

        }
    }

    @SuppressLint("LongLogTag")
    public synchronized void postToWorkerThreadFromNative(long runnableWrapperObj, boolean wait) {
        if (mHandler == null) {
            Log.e("WorkerThread", "mHandler is null");
        } else {
            Message msg = mHandler.obtainMessage();
            msg.what = WORKERTHREAD_MESSAGE_FROMNATIVE;
            msg.obj = new ARWorkerRunnableAndroid(runnableWrapperObj, Thread.currentThread(), wait, this);

            if (wait) {
                mIsUIThreadWaiting = true;
            }

            if (!mHandler.sendMessage(msg)) {
                mIsUIThreadWaiting = false;
            } else if (wait) {
                // We need to wait for the task to finish.
                waitCallingThread();
            }
        }
    }

    public synchronized void postToWorkerThreadFromNativeDelayed(long runnableWrapperObj, int delayMillis) {
        if (mHandler != null) {
            ARRunnableAndroid r = new ARWorkerRunnableAndroid(runnableWrapperObj, Thread.currentThread(), false, this);
            mHandler.postDelayed(r, delayMillis);
        }
    }

    public void setLowPriority() {
        setPriority(Thread.MIN_PRIORITY);
    }

    public void setNormalPriority() {
        setPriority(Thread.NORM_PRIORITY);
    }

    public void waitThread() {
        // This only waits when called on the worker thread itself. Calls from other threads return
        // immediately.
        if (Thread.currentThread().getId() == getId()) {
            synchronized(mSyncObject) {
                mIsWorkerThreadWaiting = true;

                while (mIsWorkerThreadWaiting) {
                    try {
                        mSyncObject.wait();
                    } catch (InterruptedException e) {
                        // Continue to wait.
                    }
                }
            }
        }
    }

    public void notifyThread() {
        synchronized(mSyncObject) {
            mIsWorkerThreadWaiting = false;
            mSyncObject.notifyAll();
        }
    }

    // Below follows code related to cancellation of tasks posted to worker thread.
    private final ConcurrentHashMap<Integer, AtomicInteger[]> mCancelRunnables;

    /**
     * This creates a per-document counter array on first use. putIfAbsent followed by get ensures
     * that racing callers share the same array.
     */
    private AtomicInteger getCancelStatus(int docId, int type){
        AtomicInteger cancelStatus;

        AtomicInteger[] array = mCancelRunnables.get(docId);
        if (array != null){
            cancelStatus = array[type];
        } else{
            array = new AtomicInteger[mRunnableCount];
            for (int i = 0 ; i < mRunnableCount; i++){
                array[i] = new AtomicInteger();
            }

            mCancelRunnables.putIfAbsent(docId, array);
            cancelStatus = mCancelRunnables.get(docId)[type];
        }

        return cancelStatus;
    }

    /**
     * Cancel all tasks of this type for document.
     */
    public void cancel(int docId, int type){
        if (type >= 0 && type < mRunnableCount) {
            // This is a counter, not a flag. Each cancel needs a matching messageCancelled, and
            // tasks keep being cancelled while the count is above 0.
            getCancelStatus(docId, type).incrementAndGet();
        }
    }

    /**
     * Worker thread should invoke this method when it stops working on this type of tasks.
     */
    public void messageCancelled(int docId, int type){
        if (type >= 0 && type < mRunnableCount) {
            getCancelStatus(docId, type).decrementAndGet();
        }
    }

    /**
     * Returns true while a cancellation of this type of tasks is pending for the document.
     */
    public boolean shouldCancelMessage(int docId, int type){
        boolean result = false;

        if (type >= 0 && type < mRunnableCount) {
            result = getCancelStatus(docId, type).get() > 0;
        }

        return result;
    }

    //End of stuff related to cancellation of tasks ^ 

    /**
     * This is called when the thread is started. We create the looper and loop.
     */
    public void run() {
        // Sets the thread name.
        setName(THREAD_NAME);
        // Prepares looper.
        Looper.prepare();
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Gets the message type.
                switch(msg.what) {
                    case WORKERTHREAD_MESSAGE_FROMJAVA: {
                        Runnable r = (Runnable)msg.obj;
                        r.run();
                        break;
                    }
                    case WORKERTHREAD_MESSAGE_FROMNATIVE: {
                        ARRunnableAndroid r = (ARRunnableAndroid)msg.obj;
                        r.run();
                        break;
                    }
                    default:
                        break;
                }
            }
        };

        // notify that this thread is entering message loop
        _ready = true;
        synchronized (_readySignal) {
            _readySignal.notify();
        }

        // Enters loop looper.
        Looper.loop();
    }

    private void waitCallingThread() {
        synchronized(mRunnableSyncObject) {
            while (mIsUIThreadWaiting) {
                try {
                    // Wait until the worker thread has invoked the runnable.
                    mRunnableSyncObject.wait();
                } catch (InterruptedException e) {
                    // Continue to wait.
                }
            }
        }
    }

    public void wakeupCallingThread(Thread callingThread) {
        synchronized(mRunnableSyncObject) {
            mIsUIThreadWaiting = false; // Notify that the runnable has been invoked.
            // Only one thread can be waiting, because posting with wait holds the monitor of this
            // object.
            mRunnableSyncObject.notify();
        }
    }
}
