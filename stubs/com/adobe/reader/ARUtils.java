/*
 * Stand-in for the reader engine's helpers (the engine's native library cannot be had). Only the
 * members the app calls.
 */
package com.adobe.reader;

import android.content.Context;

import java.io.File;

public class ARUtils {

    public static double getScreenDPI(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    // Deletes what the directory holds, and the directory too when deleteDirectory is true.
    public static void deleteAllFilesInDirectory(File directory, boolean deleteDirectory) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteAllFilesInDirectory(file, true);
                } else {
                    file.delete();
                }
            }
        }
        if (deleteDirectory) {
            directory.delete();
        }
    }

    // Deletes the engine's tile cache when it lies in the given cache directory.
    public static void deleteCacheFiles(String cacheDirectory) {
        if (ARViewer.mTileCachePath != null && ARViewer.mTileCachePath.startsWith(cacheDirectory)) {
            deleteAllFilesInDirectory(new File(ARViewer.mTileCachePath), true);
        }
    }
}
