package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.model.Entity;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;

/**
 * Tracks whether downloads are pending and notifies listeners only when that state changes.
 */
abstract class AbstractEntityDownloadManager
{
    private final SignalFactory.SignalImpl<Boolean> _hasDownloadsSignal;
    private boolean _hasPendingDownloads = false;

    protected AbstractEntityDownloadManager(SignalFactory signalFactory)
    {
        _hasDownloadsSignal = signalFactory.createSignal();
    }

    /**
     * A signal that notifies listeners of whether there are downloads pending or not,
     * when the pending status has changed. True means there are pending downloads, false means there
     * are no pending downloads.
     *
     * @return
     *        the signal to use when you want to listen for changes
     *
     * @see AbstractEntityDownloadManager#setHasPendingDownloads(boolean)
     */
    public Signal<Boolean> getHasDownloadsSignal()
    {
        return _hasDownloadsSignal;
    }

    /**
     * Setting the same value twice dispatches nothing. The dispatch happens while holding the
     * lock, so listeners receive changes in order and run under this monitor.
     */
    protected synchronized void setHasPendingDownloads(final boolean hasPendingDownloads) {
        if(_hasPendingDownloads != hasPendingDownloads)
        {
            _hasPendingDownloads = hasPendingDownloads;
            _hasDownloadsSignal.dispatch(_hasPendingDownloads);
        }
    }

    synchronized boolean hasPendingDownloads() {
    	return _hasPendingDownloads;
    }

    /**
     * force's meaning is left to each implementation.
     */
    abstract void addDownloadBlocker(Object blocker, boolean force);
    abstract void removeDownloadBlocker(Object blocker);
    abstract Entity getEntity();
}
