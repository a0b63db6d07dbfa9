/*
 * Loads a native library from an absolute path and records success in a static flag. ensureInit
 * calls init only while the flag is false, so a failed load is tried again on each later call, and
 * a success is never repeated.
 */
package com.adobe.reader;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class JNIInitializer
{
	private static final String LOG_TAG = "JNIInitializer";
	static private AtomicBoolean _pdfLibraryLoaded = new AtomicBoolean(false);
	static private native int getLibraryVersion();

	public static boolean ensureInit(String libraryLocation)
	{
		if (!_pdfLibraryLoaded.get())
		{
			init(libraryLocation);
		}
		return _pdfLibraryLoaded.get();
	}

	private static void init(String libraryLocation)
	{
		try
		{
            Log.i(LOG_TAG,  "Trying to load: " + libraryLocation);

			System.load(libraryLocation);
			Log.i("JPageView",  "Trying to load 2: " + libraryLocation);
			// The load counts as successful only when the native getLibraryVersion returns -1; any
			// other value leaves the flag false.
			int version = getLibraryVersion();
            Log.i(LOG_TAG,  "Got version: " + version + "; expected: -1");

            if (-1 == version)
			{
                Log.i(LOG_TAG,  libraryLocation + " loaded successfully");
				_pdfLibraryLoaded.set(true);
			}
		}
		catch (UnsatisfiedLinkError e)
		{
		}
		catch (SecurityException e)
		{
		}

		// A link or security failure is swallowed above and ends up here, logged the same way as a
		// version mismatch.
		if (!_pdfLibraryLoaded.get())
		{
            Log.i(LOG_TAG,  "libAdobeReader.so could not be loaded");
		}
	}
}
