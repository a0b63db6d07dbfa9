/*
 * Base for download managers tied to one entity. Each publishes whether it has pending downloads
 * through a Boolean signal and leaves the blocking of downloads to subclasses through the abstract
 * blocker methods.
 */
package com.adobe.dpspubs.inspire.operation.download;

import com.adobe.dpspubs.inspire.model.Entity;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;

abstract public class AbstractEntityDownloadManager
{
    public Signal<Boolean> getHasDownloadsSignal()
    {
        return _hasDownloadsSignal;
    }
    private final SignalFactory.SignalImpl<Boolean> _hasDownloadsSignal;

    protected synchronized void setHasPendingDownloads(boolean hasPendingDownloads)
    {
        // Dispatches only on a real change, so repeated calls with the same value are silent;
        // since the flag starts false, an early false sends nothing.
        if (_hasPendingDownloads != hasPendingDownloads)
        {
            _hasPendingDownloads = hasPendingDownloads;
            _hasDownloadsSignal.dispatch(_hasPendingDownloads);
        }
    }
    synchronized boolean hasPendingDownloads()
    {
        return _hasPendingDownloads;
    }
    private boolean _hasPendingDownloads = false;

    protected AbstractEntityDownloadManager(SignalFactory signalFactory)
    {
        _hasDownloadsSignal = signalFactory.createSignal();
    }

    abstract void addDownloadBlocker(Object blocker, boolean dispatchCurrentState);
    abstract void removeDownloadBlocker(Object blocker);
    abstract Entity getEntity();
}
