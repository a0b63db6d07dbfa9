/*
 * Decides which entity download manager may download, and pauses pin downloads while it is busy.
 * Managers sit on a stack and only the top one runs. Pushing blocks the old top and moves the
 * signal handler onto the new one. Popping the top unblocks the one below and moves the handler
 * back to it. The handler watches the top manager's pending-downloads signal, pausing PinManager
 * on true and resuming it on false. Add and remove throw CalledFromWrongThreadException off the
 * main thread.
 */
package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.collectionview.pinning.PinManager;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.utils.concurrent.CalledFromWrongThreadException;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A singleton via Dagger injection
 * there should be one instance of this per application and created only once
 * Downloads are managed using a stack of AbstractEntityDownloadManager
 * While the top manager has pending downloads, pin downloads are paused
 */
@Singleton
public class ApplicationDownloadManager {
    /**
     * Later entries have higher priority; every entry below the top has this object as a download
     * blocker.
     */
    private final Stack<AbstractEntityDownloadManager> _fragmentDownloadManagers;
    /**
     * The last value the handler acted on, so repeated dispatches of the same value do not call
     * pause or resume again.
     */
    private boolean _cachingWindowHasPendingDownloads = false;
    private final ThreadUtils _threadUtils;
    private final PinManager _pinManager;
    /**
     * Listens to at most one manager at a time, the stack top. It is also called directly after
     * each push and pop to sync pin state.
     */
    private final Signal.Handler<Boolean> _cachingWindowHasDownloadsHandler = new Signal.Handler<Boolean>()
    {
        @Override
        public void onDispatch(final Boolean hasPendingDownloads)
        {
            // Inside the anonymous class, this is the handler itself, so the lock orders
            // dispatches to this handler, not calls on the outer manager.
            synchronized (this)
            {
                // Unboxing makes a null argument throw NullPointerException. Example: the field is
                // false and true arrives, so pins pause; a second true changes nothing; a later
                // false resumes them.
                if (_cachingWindowHasPendingDownloads != hasPendingDownloads)
                {
                    _cachingWindowHasPendingDownloads = hasPendingDownloads;
                    if (_cachingWindowHasPendingDownloads)
                    {
                        _pinManager.pauseDownloads();
                    }
                    else
                    {
                        _pinManager.resumeDownloads();
                    }
                }
            }
        }
    };

    @Inject
    public ApplicationDownloadManager(final ThreadUtils threadUtils, final PinManager pinManager)
    {
        this._fragmentDownloadManagers = new Stack<>();
        _threadUtils = threadUtils;
        _pinManager = pinManager;
    }

    /**
     * Add an AbstractEntityDownloadManager to the stack, we need current entity, pause lower priority entity
     * @param fragmentDownloadManager the manager to put on top of the stack
     */
    public void addFragmentDownloadManager(final AbstractEntityDownloadManager fragmentDownloadManager)
    {
        if (!_threadUtils.isMainThread())
        {
            throw new CalledFromWrongThreadException("Must add fragment download managers " +
                                                             "on the main thread. Not thread safe.");
        }

        // Only an existing top loses priority; on an empty stack the new manager simply becomes
        // the top.
        if (!_fragmentDownloadManagers.empty())
        {
            //pause the current lower priority manager
            final AbstractEntityDownloadManager oldTop = _fragmentDownloadManagers.peek();
            DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Pausing fragment level download manager for entity %s", oldTop.getEntity().getId());
            // This manager is the blocker key, and removeFragmentDownloadManager removes that same
            // key when the old top becomes top again.
            oldTop.addDownloadBlocker(this, true);
            // Detached so that only the top manager's signal drives pin pausing.
            oldTop.getHasDownloadsSignal().remove(_cachingWindowHasDownloadsHandler);
        }

        DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Adding fragment level download manager for entity %s", fragmentDownloadManager.getEntity().getId());

        _fragmentDownloadManagers.push(fragmentDownloadManager);
        fragmentDownloadManager.getHasDownloadsSignal().add(_cachingWindowHasDownloadsHandler);
        // Syncs pin state to the new top's current pending state at once, instead of waiting for
        // its next signal.
        _cachingWindowHasDownloadsHandler.onDispatch(fragmentDownloadManager.hasPendingDownloads());
    }

    /**
     * Remove the fragment download manager, and resume lower priority download
     * @param fragmentDownloadManager the manager to remove from the stack
     */
    public void removeFragmentDownloadManager(final AbstractEntityDownloadManager fragmentDownloadManager)
    {
        if (!_threadUtils.isMainThread())
        {
            throw new CalledFromWrongThreadException("Must remove fragment download managers " +
                                                             "on the main thread. Not thread safe.");
        }

        // Removing from an empty stack only logs an error and changes nothing.
        if (_fragmentDownloadManagers.empty())
        {
            DpsLog.e(DpsLogCategory.ENTITY_DOWNLOAD, new IllegalStateException(), "Attempted to remove a download manager when there are none to remove.");
        }
        else if (_fragmentDownloadManagers.peek() == fragmentDownloadManager)
        {
            // Removing the top: pop it and detach the handler before choosing the next top.
            _fragmentDownloadManagers.pop();
            fragmentDownloadManager.getHasDownloadsSignal().remove(_cachingWindowHasDownloadsHandler);
            DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Removing fragment level download manager for entity %s", fragmentDownloadManager
                    .getEntity()
                    .getId());
            if (!_fragmentDownloadManagers.empty())
            {
                //resume the downloads in top manager
                final AbstractEntityDownloadManager newTop = _fragmentDownloadManagers.peek();
                // The handler is attached and synced before the blocker is lifted, so pins are
                // already paused if the new top has pending work when it resumes.
                newTop.getHasDownloadsSignal().add(_cachingWindowHasDownloadsHandler);
                _cachingWindowHasDownloadsHandler.onDispatch(newTop.hasPendingDownloads());
                DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Resuming fragment level download manager for entity %s", newTop.getEntity().getId());
                newTop.removeDownloadBlocker(this);
            }
            else
            {
                // With no managers left, pins resume if they were paused.
                _cachingWindowHasDownloadsHandler.onDispatch(false);
            }
        }
        else
        {
            // A manager below the top is taken out directly. It never held the handler, so pin
            // state and the current top stay as they are.
            if (_fragmentDownloadManagers.remove(fragmentDownloadManager))
            {
                DpsLog.w(DpsLogCategory.ENTITY_DOWNLOAD,"Removed a download manager that was not at the top of the download manager stack.");
            }
            else
            {
                DpsLog.e(DpsLogCategory.ENTITY_DOWNLOAD, new IllegalStateException(), "Attempted to remove a download manager that was not in the download manager stack.");
            }
        }
    }

}
