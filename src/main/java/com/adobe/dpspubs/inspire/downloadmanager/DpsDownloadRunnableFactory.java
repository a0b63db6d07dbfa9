/*
 * Creates DpsDownloadRunnable objects for the download manager, passing every argument straight
 * through to the constructor.
 */
package com.adobe.dpspubs.inspire.downloadmanager;

import com.adobe.dpspubs.inspire.utils.NameValuePair;

import java.io.File;
import java.net.URL;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Used by the DpsDownloadManager to create DpsDownloadRunnable.
 */
@Singleton
public class DpsDownloadRunnableFactory
{
    @Inject
    public DpsDownloadRunnableFactory()
    {
    }

    public DpsDownloadRunnable createRunnable(DpsDownloadManager downloadManager,
                                              URL fromURL,
                                              File tempFile,
                                              File toFile,
                                              String md5,
                                              List<NameValuePair> headers)
    {
        // Each call returns a new runnable; reuse per destination is decided by the manager, not
        // here.
        return new DpsDownloadRunnable(downloadManager, fromURL, tempFile, toFile, md5, headers);
    }
}
