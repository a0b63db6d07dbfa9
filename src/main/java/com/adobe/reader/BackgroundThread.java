package com.adobe.reader;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread which handles background-related events
 */
public class BackgroundThread extends Thread
{

	private static final int BACKGROUNDTHREAD_MESSAGE_RUNNABLE = 1;
	private static final String THREAD_NAME = "BackgroundThread";
	
	private Handler mHandler = null;
	private boolean mIsUIThreadWaiting = false;
	private boolean mIsBackgroundThreadWaiting = false;
	private final Object mRunnableSyncObject = new Object();
	private final Object mSyncObject = new Object();

	private int mRunnableCount = 0;
	private final ConcurrentHashMap<Integer, AtomicInteger[]> mCancelRunnables;
	
	public BackgroundThread(int runnableCount)
	{
		mRunnableCount = runnableCount;
		mCancelRunnables = new ConcurrentHashMap<Integer, AtomicInteger[]>();
	}
	
	public void stopThread()
	{
		// Does nothing if run() has not yet created the handler or the thread has ended.
		if (this.isAlive() && mHandler != null) {
			// Drop pending messages without waiting for the thread to exit.
			mHandler.removeMessages(BACKGROUNDTHREAD_MESSAGE_RUNNABLE);

			// now kill the background thread.
			mHandler.getLooper().quit();

			// Release a caller still blocked on a runnable that will no longer run.
			wakeupCallingThread(null);

    	}
	}
	
	/**
	 * Schedule execution of runnable on the Background thread. This
	 * framework is reused for all runnables generated at native portion.
	 * 
	 * @param runnableWrapperObj - Runnable type of object wrapped into a c++
	 * implementation, where this runnableWrapperObj is the object of that
	 * C++ class.
	 * @param shouldBlockOnCompletion is set to true if the caller wants to
	 * wait until the runnable has been executed.
	 */
	public void postToBackgroundThread(long runnableWrapperObj, boolean shouldBlockOnCompletion)
	{
		// Posts made before run() creates the handler are dropped silently and never block.
		if (mHandler == null) {
			return;
		}
		
		Message msg = mHandler.obtainMessage();
		msg.what = BACKGROUNDTHREAD_MESSAGE_RUNNABLE;
		msg.obj = new ARBackgroundRunnableAndroid(
				runnableWrapperObj,
				java.lang.Thread.currentThread(),
				shouldBlockOnCompletion,
				this);
		if(shouldBlockOnCompletion) {
			// The flag is set before sending so a fast completion clearing it cannot be missed by
			// the wait below.
			mIsUIThreadWaiting = true;
		}
		if(!mHandler.sendMessage(msg)) {
			// The looper has quit, so nothing will run the runnable and wake this caller.
			if(shouldBlockOnCompletion) {
				mIsUIThreadWaiting = false;
			}
		} else if(shouldBlockOnCompletion) {
			waitCallingThread();
		}
	}
	
	/**
	 * Makes the lower priority for Background thread.
	 * 
	 */
	public void setLowPriority()
	{
		int min_priority = Thread.MIN_PRIORITY;
		setPriority(min_priority);
	}
	
	/**
	 * Makes the normal priority for Background thread.
	 * 
	 */
	public void setNormalPriority()
	{
		int normal_priority = Thread.NORM_PRIORITY;
		setPriority(normal_priority);
	}
	
	/**
	 * Wait for background thread 
	 * 
	 */
	public void waitThread()
	{
		// Only the background thread itself may park here; calls from other threads return at
		// once.
		if(java.lang.Thread.currentThread().getId() == this.getId())
		{
			synchronized(mSyncObject)
			{
				mIsBackgroundThreadWaiting = true;
				// Waits until notifyThread clears the flag; interrupts are ignored and waiting
				// resumes.
				while(mIsBackgroundThreadWaiting)
				{
					try
					{
						mSyncObject.wait();
					}
					catch (InterruptedException e) {
					}
				}
			}
		}
	}
	
	/**
	 * Notify background thread 
	 * 
	 */
	public void notifyThread()
	{
		synchronized(mSyncObject)
		{
			mIsBackgroundThreadWaiting = false;
			mSyncObject.notifyAll();
		}
	}

	/**
	 * Counters are created lazily per document, one per runnable type; type must already be in
	 * range.
	 */
	private AtomicInteger getCancelStatus(int docId, int type)
	{
		AtomicInteger[] cancelRunnables = mCancelRunnables.get(docId);
		if (cancelRunnables != null)
		{
			return cancelRunnables[type];
		}
		else
		{
			cancelRunnables = new AtomicInteger[mRunnableCount];

			for (int i = 0; i < mRunnableCount; i++)
			{
				cancelRunnables[i] = new AtomicInteger(0);
			}

			// Now lets try to assign this array to the hash map if it is not
			// there. If it is there, then we will ignore this initialization
			// run.
			mCancelRunnables.putIfAbsent(docId, cancelRunnables);

			AtomicInteger cancelStatus = mCancelRunnables.get(docId)[type];
			return cancelStatus;
		}
	}

	public void cancel(int docId, int type)
	{
		// Out-of-range types are ignored by cancel, messageCancelled and shouldCancelMessage
		// alike.
		if (type >= 0 && type < mRunnableCount)
		{
			getCancelStatus(docId,type).incrementAndGet();
		}
	}

	public void messageCancelled(int docId, int type)
	{
		if (type >= 0 && type < mRunnableCount)
		{
			getCancelStatus(docId,type).decrementAndGet();
		}
	}

	public boolean shouldCancelMessage(int docId, int type)
	{
		if (type >= 0 && type < mRunnableCount)
		{
			// A positive count means more cancels were requested than messages already reported
			// cancelled.
			return getCancelStatus(docId,type).get() > 0;
		}
		return false;
	}

	
	@Override
	@SuppressLint("HandlerLeak")
	public void run()
	{
		// The handler must be created after Looper.prepare on this thread so messages run here.
		this.setName(THREAD_NAME);
		// This is needed for initiating the looper
		Looper.prepare();
		
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case BACKGROUNDTHREAD_MESSAGE_RUNNABLE:
					{
						ARRunnableAndroid androidRunnableObj = (ARRunnableAndroid)msg.obj;
						androidRunnableObj.run();
						break;
					}
				}
			}
		};
		
		// Process messages until the looper is quit.
		Looper.loop();
	}
	
	private void waitCallingThread()
	{
		synchronized(mRunnableSyncObject)
		{
			// Loops until wakeupCallingThread clears the flag; interrupts do not end the wait.
			while(mIsUIThreadWaiting)
			{
				try
				{
					mRunnableSyncObject.wait();
				}
				catch (InterruptedException e) {
				}
			}
		}
	}

	public void wakeupCallingThread(Thread callingThread)
	{
		synchronized(mRunnableSyncObject)
		{
			mIsUIThreadWaiting = false;
			// notify, not notifyAll: only one caller is expected to be blocked at a time.
			mRunnableSyncObject.notify();
		}
	}
}
