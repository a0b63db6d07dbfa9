package com.adobe.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.pdf.PdfLibrary;
import com.adobe.dpspubs.inspire.pdf.TetraPdfDocument;

import java.io.File;
import java.io.IOException;

/**
 * This class is basically an interface to Java (UI parts) from
 * C++ (native) portion of code.
 * 
 * This is the entry point to attach UI views to native renderer.
 * 
 */
public class ARViewer
{
	public ARViewer(Context c, PdfLibrary pdfLib)
	{
		_pdfLibrary = pdfLib;
		_appContext = c;

		// The constructor blocks on this lock until the worker thread reports ready, so posting
		// work right after construction has a live handler.
		Object syncObject = new Object();

		// The worker thread signals syncObject once its looper is ready.
		_workerThread = new WorkerThread(
			1,
			syncObject);

		_workerThread.start();

		synchronized (syncObject) {
			try {
				// The loop guards against spurious wakeups; an interrupt ends the wait early and
				// the constructor goes on without a ready worker.
				while (!_workerThread.isReady()) {
					syncObject.wait();
				}
			} catch (InterruptedException e) {
			}
		}

		// Set Screen DPI, never changes needs to be done only once
		_screenDPI = ARUtils.getScreenDPI(_appContext);
		// Runs before registerApp so the tile cache path is set before native code can ask for it.
		setTileCacheDirectory();

		registerApp();
	}

	public void close()
	{
		// Native unregistration comes first, while the worker thread can still take posted work;
		// the thread is stopped last.
		unregisterApp();
		cleanup();
		_workerThread.stopThread();
		_workerThread = null;
	}

	/**
	 * Returns location where the library is free to cache any data. Any data
	 * which is cached in this dir can be expected to not be used by another
	 * app - caller is said to "own" this directory location.
	 * 
	 * @return An File instance pointing to cache directory
	 */
	public File getCacheDir()
	{
		File cacheDir = _appContext.getCacheDir();
		// Falls back to a fixed path when the context has no cache directory.
		if (cacheDir == null)
		{
			Log.d("getCacheDir", "returned null!");
			cacheDir = new File ("/data/data/com.adobe.dpspubs.inspire/viewer/cache/");
		}
		return cacheDir;
	}

	/**
	 * Returns height in pixels of the top bar overlapping the viewport.
	 * 
	 * @return Always 0
	 */
	public int getTopBarHeight() {
		return 0;
	}

	private static double _maxTileHeapLimit = 0;

	@SuppressLint("LongLogTag")
	/**
	 * Returns maximum heap limit that the app can reach to for allocating
	 * memory. This is not necessarily same as the memory at any point of
	 * time 't'. Caller should use the right API to query memory required at
	 * time 't'.
	 * 
	 * This function returns maximum memory that we would like the viewer
	 * library to use for tiles.
	 */
	static public double getMaxTileHeapLimit()
	{
		// Zero means "not yet computed", so the heap limit is read once and cached for the
		// process.
		if(_maxTileHeapLimit == 0)
		{
			_maxTileHeapLimit = ARApp.getMaxHeapLimit();
			double excludedMemory = 0;

			Log.d("MemoryLog ARViewer.getMaxTileHeapLimit", "maxTileHeapLimit = "+_maxTileHeapLimit + "  excludedMemory = "+excludedMemory);
		}
		return _maxTileHeapLimit;
	}

	private void setTileCacheDirectory()
	{
		File tileCacheDirectory = getCacheDir();
		try {
			// The canonical path makes the later prefix checks in isCachedFile match regardless of
			// symlinks or "..".
			String tileCachePath = tileCacheDirectory.getCanonicalPath();
			if(tileCachePath != null)
				mTileCachePath = tileCachePath + File.separator + TILE_CACHE_FOLDER_NAME;
			boolean success = false;
			File f = new File(mTileCachePath);
			if (!f.exists())
			{
				success = f.mkdir();
			}
			else
				success = true;
			// A null path tells callers there is no usable tile cache; PARTileCache then gets no
			// disk path either.
			if (!success)
				mTileCachePath = null;
			// Tiles from an earlier run are wiped on each construction; an exception here leaves
			// mTileCachePath as already set.
			ARUtils.deleteAllFilesInDirectory(f, false);
		} catch (Exception e) {
		}
	}

	protected boolean isCachedFile(String filepath)
	{
		boolean returnValue = false;
		try {
			if (filepath != null) {
				File f = new File (filepath);
				if (f != null && f.exists() == true) {
					String canonicalpath = f.getCanonicalPath();
					if (canonicalpath != null) {
						// A file counts as cached only if its canonical path lies under the cache
						// directory; any IO failure yields false.
						returnValue = canonicalpath.startsWith(getCacheDir().getCanonicalPath());
					}
				}
			}
		} catch (Exception e) {
		}

		return returnValue;
	}

	public void ShowErrorDlgUsingKey(String szKey, int nPageNo,
			String szDocumentPath)
	{
		DpsLog.e(DpsLogCategory.PDF, "ARViewer.ShowErrorDlgUsingKey %s %s",szKey, szDocumentPath);
		PageView pageView = getPageView();
		if (pageView != null)
			pageView.ReportError(getPdfStatus(szKey));
	}

	public void ReportError(int err)
	{
		DpsLog.e(DpsLogCategory.PDF, "ARViewer.ReportError(%d)",err);
		PageView pageView = getPageView();
		if (pageView != null)
			pageView.ReportError(getPdfStatus(err));
	}

	public String getTileCacheDirectory()
	{
		return mTileCachePath;
	}

	public void trimCache(ARDocViewManager dvm)
	{
		// Passing true keeps the tiles for the views on screen while trimming the rest.
		lockAndTrimCache(dvm.getNativeDocViewManager(),true);
	}

	public String getAttachmentsDir()
	{
		// Used only if the cache directory cannot be resolved canonically.
		String dir = "/data/data/com.adobe.dpspubs.inspire/viewer/cache/";
		try {
			dir = getCacheDir().getCanonicalPath() + File.separator;
		} catch (IOException e) {
		}
		dir = dir + "attachment_extracted_docs" + File.separator;

		return dir;
	}



	private native void willPause();
	private native void didResume();
	private native void registerApp();

	private native void unregisterApp();

	/**
	  * Tells if we are currently running on a tablet.
	  * @return always true
	  */
	public boolean isRunningOnTablet()
	{
		return true;
	}
	
	/**
	 * Provides access to current PageView object
	 * 
	 * @return the current PageView instance, or null if there is no current document.
	 */
	public PageView getPageView()
	{
		TetraPdfDocument pdfDoc = (TetraPdfDocument) _pdfLibrary.getCurrentPdf();
		PageView pageView = null;
		if (pdfDoc == null) {
			DpsLog.e(DpsLogCategory.PDF, "_pdfLibrary.getCurrentPdf returns NULL!");
		}
		else {
			pageView = pdfDoc.getPageView();
		}
		
		return pageView;
	}
	
	/**
	 * Returns the width of the viewport in pixels, or 1 if there is no
	 * current page view.
	 */
	public int getScreenWidth()
	{
		// Returns 1, not 0, with no page view, so callers dividing by the width do not divide by
		// zero.
		int screenWidth = 1;
		PageView pageView = getPageView();
		if (pageView != null) {
			screenWidth = pageView.getViewportWidth();
		}
		return screenWidth;
	}
	
	/**
	 * Returns the height of the viewport in pixels, or 1 if there is no
	 * current page view.
	 */
	public int getScreenHeight()
	{
		int screenHeight = 1;
		PageView pageView = getPageView();
		if (pageView != null) {
			screenHeight = pageView.getViewportHeight();
		}
		return screenHeight;
	}

	private void cleanup()
	{
		try {
			String strDirName = getCacheDir().getCanonicalPath();
			ARUtils.deleteCacheFiles(strDirName);
		} catch (IOException e) {
		}
	}
	
	public void setDPI(double dpi)
	{
		_screenDPI = dpi;
	}
	
	public double getDPI()
	{
		return _screenDPI;
	}
	
	public void postToWorkerThread(Runnable runnableObj)
	{
		final boolean shouldBlockOnCompletion = false;
		// Java posts never block; only native callers can ask to wait for completion.
		_workerThread.postToWorkerThreadFromJava(runnableObj, shouldBlockOnCompletion);
	}
	
	public void postToUIThread(
		final long runnableWrapperObj,
		final boolean shouldBlockOnCompletion)
	{
		_workerThread.postToWorkerThreadFromNative(
			runnableWrapperObj,
			shouldBlockOnCompletion);
	}
	
	public void postToUIThreadDelayed(
		final long runnableWrapperObj,
		final int delayMillis)
	{
		_workerThread.postToWorkerThreadFromNativeDelayed(runnableWrapperObj, delayMillis);
	}
	
	public boolean isUIThread()
	{
		// The worker thread stands in for the UI thread of the native code, so "UI thread" here
		// means that worker.
		if (_workerThread != null && _workerThread.getId() == java.lang.Thread.currentThread().getId()) {
			return true;
		}
		else {
			return false;
		}
	}

	public long getUIThreadId()
	{
		if (_workerThread == null) {
			// -1 signals that close() has already released the worker.
			return -1;
		} else {
			return _workerThread.getId();
		}
	}
	
	/**
	 * Converts the reader library error key to UI error code.
	 * 
	 * @param err - The error key supplied by reader library.
	 * @return int - PdfLibrary status code
	 */
	private int getPdfStatus(String err)
	{
		// Only the URL error key maps to status 2; every other key maps to 1.
		if(err.equalsIgnoreCase("IDS_ERR_URL"))
			return 2;
		
		return 1;
	}
	
	private int getPdfStatus(int err)
	{
		// Native error 100 maps to status 7; anything else maps to 1.
		if(err == 100)
			return 7;
		
		return 1;
	}
	
	private native void lockAndTrimCache(long nativeDocViewManager,boolean retainCurrentViews);

	public static String mTileCachePath = null;
	public static final boolean SHOW_LOGS = true;
	public static final boolean SHOW_LOGS_TILING = true;
	public static final boolean SHOW_THREADS_LOGS = false;
	static private final String TILE_CACHE_FOLDER_NAME = "tile_cache";
	
	public static final int VIEWPORT_SIZE_DEFAULT = 1;

	/**
	 * These fields are static, so every ARViewer shares them and the last constructed instance
	 * wins.
	 */
	private static PdfLibrary _pdfLibrary = null;
	private static Context _appContext = null;
	private static WorkerThread _workerThread = null;
	private static double _screenDPI = 0.0;
}
