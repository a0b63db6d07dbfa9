/*
 * The states a download task can be in, each with display text that toString returns for log
 * messages.
 */
package com.adobe.dpspubs.inspire.downloadmanager;

public enum DpsDownloadTaskStatus
{
    UNKNOWN ("Unknown"),
    DOWNLOADING ("Downloading"),
    PAUSED ("Paused"),
    SUCCEEDED ("Succeeded"),
    FAILED ("Failed"),
    CANCELLED ("Cancelled");

    private final String _text;

    DpsDownloadTaskStatus(String text)
    {
        _text = text;
    }

    @Override
    public String toString()
    {
        return _text;
    }
}
