/*
 * Coordinates downloads across the app. Fragment-level entity download managers sit on a stack
 * where only the top one runs: adding one blocks the previous top with this manager as blocker,
 * and removing the top unblocks the one below. One shared handler follows the top manager's
 * pending-downloads signal. While that signal reports pending work, the handler blocks
 * low-priority operations and pauses pinned downloads. Separately, a set of pending Glide views
 * blocks low-priority operations while it is non-empty. Stack changes must happen on the main
 * thread.
 */
package com.adobe.dpspubs.inspire.operation.download;

import android.view.View;

import com.adobe.dpspubs.inspire.collectionview.pinning.PinManager;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.operation.OperationManager;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.utils.concurrent.CalledFromWrongThreadException;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApplicationDownloadManager
{
    private final PinManager _pinManager;
    private final OperationManager _operationManager;
    private final ThreadUtils _threadUtils;
    /**
     * The top entry's signal drives the handler; each entry below it was given this class as a
     * download blocker when it was covered.
     */
    private final Stack<AbstractEntityDownloadManager> _fragmentDownloadManagers = new Stack<>();
    /**
     * Last state applied by the handler; it starts false, so nothing is blocked until a manager
     * reports pending downloads.
     */
    private boolean _cachingWindowHasPendingDownloads = false;

    private final Set<View> _pendingGlideViews = new HashSet<>();

    @Inject
    public ApplicationDownloadManager(ThreadUtils threadUtils, PinManager pinManager, OperationManager operationManager)
    {
        _threadUtils = threadUtils;
        _pinManager = pinManager;
        _operationManager = operationManager;
    }

    public void addFragmentDownloadManager(AbstractEntityDownloadManager fragmentDownloadManager)
    {
        if (! _threadUtils.isMainThread())
        {
            throw new CalledFromWrongThreadException("Must add fragment download managers on the main thread. Not thread safe.");
        }

        if ( ! _fragmentDownloadManagers.empty())
        {
            AbstractEntityDownloadManager topManager = _fragmentDownloadManagers.peek();

            DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Pausing fragment level download manager for entity %s", topManager.getEntity().getId());

            // Pause the current top download manager and clear away its download signal handler.
            topManager.addDownloadBlocker(this, true);
            // Detaching the handler keeps the covered manager's later signals from changing the
            // blocking state.
            topManager.getHasDownloadsSignal().remove(_cachingWindowHasDownloadsHandler);
        }

        DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Adding fragment level download manager for entity %s", fragmentDownloadManager.getEntity().getId());
        _fragmentDownloadManagers.push(fragmentDownloadManager);

        fragmentDownloadManager.getHasDownloadsSignal().add(_cachingWindowHasDownloadsHandler);
        // Pushes the new manager's current state through the handler at once, since its signal
        // only fires on later changes.
        _cachingWindowHasDownloadsHandler.onDispatch(fragmentDownloadManager.hasPendingDownloads());
    }

    public void removeFragmentDownloadManager(AbstractEntityDownloadManager fragmentDownloadManager)
    {
        if (! _threadUtils.isMainThread())
        {
            throw new CalledFromWrongThreadException("Must remove fragment download managers on the main thread. Not thread safe.");
        }

        // Removing from an empty stack only logs an error; nothing throws.
        if (_fragmentDownloadManagers.empty())
        {
            DpsLog.e(DpsLogCategory.ENTITY_DOWNLOAD, new IllegalStateException(), "Attempted to remove a download manager when there are none to remove.");
        }
        else if (_fragmentDownloadManagers.peek() == fragmentDownloadManager)
        {
            _fragmentDownloadManagers.pop();
            fragmentDownloadManager.getHasDownloadsSignal().remove(_cachingWindowHasDownloadsHandler);

            DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Removing fragment level download manager for entity %s", fragmentDownloadManager.getEntity().getId());

            if ( ! _fragmentDownloadManagers.empty())
            {
                AbstractEntityDownloadManager topManager = _fragmentDownloadManagers.peek();
                topManager.getHasDownloadsSignal().add(_cachingWindowHasDownloadsHandler);
                // The uncovered manager's current state is applied before its blocker is lifted.
                _cachingWindowHasDownloadsHandler.onDispatch(topManager.hasPendingDownloads());

                DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Resuming fragment level download manager for entity %s", topManager.getEntity().getId());
                topManager.removeDownloadBlocker(this);
            }
            else
            {
                // With no managers left, the handler is forced to false, which lifts the
                // low-priority blocker and resumes pinned downloads if they were held.
                _cachingWindowHasDownloadsHandler.onDispatch(false);
            }
        }
        else
        {
            // A manager below the top is removed without touching the handler or any blocker; one
            // not in the stack is only logged.
            if (_fragmentDownloadManagers.remove(fragmentDownloadManager))
            {
                DpsLog.w(DpsLogCategory.ENTITY_DOWNLOAD, "Removed a download manager that was not at the top of the download manager stack.");
            }
            else
            {
                DpsLog.e(DpsLogCategory.ENTITY_DOWNLOAD, new IllegalStateException(), "Attempted to remove a download manager that was not in the download manager stack.");
            }
        }
    }

    private final Signal.Handler<Boolean> _cachingWindowHasDownloadsHandler = new Signal.Handler<Boolean>()
    {
        public void onDispatch(Boolean hasPendingDownloads)
        {
            // Locks on the handler object itself. The handler is also the blocker registered here,
            // separate from the manager instance that the Glide view methods register.
            synchronized (this)
            {
                // Acts only when the state changes, so registering and unregistering alternate:
                // true twice in a row registers once.
                if (_cachingWindowHasPendingDownloads != hasPendingDownloads)
                {
                    _cachingWindowHasPendingDownloads = hasPendingDownloads;
                    DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Caching window has pending article downloads: %b", _cachingWindowHasPendingDownloads);

                    if (_cachingWindowHasPendingDownloads)
                    {
                        // Hold back low priority operations and pinned downloads while the caching window downloads
                        _operationManager.registerBlockerOnLowPriorityOperations(this);
                        _pinManager.pauseDownloads();
                    }
                    else
                    {
                        _operationManager.unregisterBlockerOnLowPriorityOperations(this);
                        _pinManager.resumeDownloads();
                    }
                }
            }
        }
    };

    public void registerPendingGlideView(View pendingView)
    {
        synchronized(_pendingGlideViews)
        {
            // The blocker is registered only when the set goes from empty to one view, and
            // duplicates add nothing. Example: add A registers; add B and add A again do nothing;
            // remove A does nothing; remove B empties the set and unregisters.
            if (_pendingGlideViews.add(pendingView) && _pendingGlideViews.size() == 1)
            {
                _operationManager.registerBlockerOnLowPriorityOperations(this);
            }
        }
    }

    public void unregisterPendingGlideView(View pendingView)
    {
        synchronized(_pendingGlideViews)
        {
            if (_pendingGlideViews.remove(pendingView) && _pendingGlideViews.isEmpty())
            {
                _operationManager.unregisterBlockerOnLowPriorityOperations(this);
            }
        }
    }
}
