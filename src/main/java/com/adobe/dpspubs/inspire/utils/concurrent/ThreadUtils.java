/*
 * Runs and schedules work on the Android main thread through one shared Handler, and names pool
 * threads. When performance logging is on, each posted runnable is wrapped in a DpsRunnable and
 * the map records the wrapper for its original. Later removal and deduplication then find the
 * wrapper the Handler actually holds.
 */
package com.adobe.dpspubs.inspire.utils.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.utils.performance.DpsRunnable;

import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ThreadUtils {
	private static final Handler _uiHandler;
	/**
	 * Keys are held weakly, so an entry drops once its original runnable is no longer referenced
	 * elsewhere; every access is synchronized on the map.
	 */
	private static final WeakHashMap<Runnable, DpsRunnable> _runnableMap;
	
	static {
		_uiHandler = new Handler(Looper.getMainLooper());
		_runnableMap = new WeakHashMap<Runnable, DpsRunnable>();
	}

	public static ThreadFactory getNamedThreadFactory(final String name) {
		return new ThreadFactory() {
			// Numbers threads per factory in creation order, e.g. the first thread from name "X"
			// is named X-Thread-0.
			private int count = 0;

			@Override
			public Thread newThread(final Runnable r) {
				final Thread thread = Executors.defaultThreadFactory().newThread(r);
				thread.setName(name + "-Thread-" + count++);
				return thread;
			}
		};
	}

	@Inject
    public ThreadUtils() {
	}

	public boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public void runOnUiThread(final Runnable runnable) {
	    Runnable actualRunnable = runnable;
	    if (DpsLogCategory.PERFORMANCE.isEnabled()) {
    	    synchronized (_runnableMap) {
                actualRunnable = new DpsRunnable(runnable);
                ThreadUtils._runnableMap.put(runnable, (DpsRunnable)actualRunnable);
    	    }
	    }

	    // Already on the main thread, so it runs at once and synchronously instead of being
	    // queued.
	    if (Looper.getMainLooper() == Looper.myLooper()) {
			actualRunnable.run();
		}  else {
			_uiHandler.post(actualRunnable);
		}
	}

	public void postOnUiThread(final Runnable runnable, final long delay, final boolean dedupe) {
	    Runnable actualRunnable = runnable;
	    // Dedupe removes any pending copy before posting; with performance logging on, that copy
	    // is the wrapper stored for this runnable, not the runnable itself.
	    if (dedupe) {
            if (DpsLogCategory.PERFORMANCE.isEnabled()) {
                synchronized (_runnableMap) {
                    actualRunnable = ThreadUtils._runnableMap.get(runnable);
                    if (actualRunnable != null) {
                        ThreadUtils._runnableMap.remove(runnable);
                    }
                }
            }
            _uiHandler.removeCallbacks(actualRunnable);
            // Do not set up the active runnable here since we aren't adding anything back to the queue...
	    }
	    
		// A new wrapper replaces any map entry, so a later removeUiThreadRunnable targets this
		// post.
		if (DpsLogCategory.PERFORMANCE.isEnabled()) {
            synchronized (_runnableMap) {
                actualRunnable = new DpsRunnable(runnable);
                ThreadUtils._runnableMap.put(runnable, (DpsRunnable)actualRunnable);
            }
		}

		if (delay > 0) {
			_uiHandler.postDelayed(actualRunnable, delay);
		} else {
			_uiHandler.post(actualRunnable);
		}
	}
	
    public void post(final View view, final Runnable runnable) {
		view.post(runnable);
    }

    public void removeUiThreadRunnable(final Runnable runnable) {
        Runnable actualRunnable = runnable;
        if (DpsLogCategory.PERFORMANCE.isEnabled()) {
            synchronized (_runnableMap) {
                actualRunnable = ThreadUtils._runnableMap.get(runnable);
                if (actualRunnable != null) {
                    ThreadUtils._runnableMap.remove(runnable);
                }
            }
        }
        // Null when logging is on but no wrapper was recorded, and nothing is then removed.
        if(actualRunnable != null) {
            _uiHandler.removeCallbacks(actualRunnable);
        }
    }
}
