/*
 * Watches a fixed list of content and tells a listener when every item has reached at least a
 * given ready state, and again when that stops being true. It sorts the items into ready and
 * pending sets by comparing ready-state ordinals, and registers itself with each item's lifecycle
 * delegate. Each dispatch moves one item between the sets on the UI thread. updateContentShown
 * calls onShowContent when the pending set empties and onHideContent when it refills. Disabling
 * unregisters and clears both sets; re-enabling rebuilds them from the current states.
 */
package com.adobe.dpspubs.inspire.content;

import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle;
import com.adobe.dpspubs.inspire.content.overlays.IOverlayView;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This is a handy utility to observe changes in content readiness.  Typically,
 * it is used to observe when content is ready for display.
 */
public class ContentReadyHandler implements Signal.Handler<IContent> {

    private final Object _key;
    private final Set<IContent> _pendingContent = new HashSet<IContent>();
    private final Set<IContent> _readyContent = new HashSet<IContent>();
    /**
     * The threshold compares enum ordinals, so states declared after readyState count as at least
     * as ready.
     */
    private final int _readyStateOrdinal;
    private final IContentLifecycle.ReadyState _readyState;
    private final List<IContent> _contentList;
    private final ContentReadyListener _listener;
    private final ThreadUtils _threadUtils;
    
    private boolean _enabled = true;
    /**
     * Records which notification was sent last, so each show or hide transition reaches the
     * listener once.
     */
    private boolean _contentShown = false;
    

    public interface ContentReadyListener {
        public void onShowContent(Object key);
        public void onHideContent(Object key);
    }
    
    /**
     * 
     * @param key Used by listener to identify each set of content
     * @param contentList All of the content to watch
     * @param listener Will receive notifications on the UI thread
     * @param readyState Determines the threshold for "ready" (e.g. IContentLifecycle.ReadyState.READY_TO_DISPLAY)
     * @param threadUtils Must not be null
     */
    public ContentReadyHandler(Object key, List<IContent> contentList, ContentReadyListener listener, IContentLifecycle.ReadyState readyState, ThreadUtils threadUtils) {
        _threadUtils = threadUtils;
        _key = key;
        _listener = listener;
        _contentList = contentList;
        _readyState = readyState;
        _readyStateOrdinal = readyState.ordinal();
        
        for (IContent content : contentList) {
            if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
                _readyContent.add(content);
            } else {
                _pendingContent.add(content);
            }
            content.getLifecycleDelegate().addReadyToDisplayHandler(this);
        }
        // An empty list, or a list whose items are all already ready, calls onShowContent right
        // away, on the thread running the constructor.
        updateContentShown();
    }
    
    /**
     * Enable/disable observation
     */
    public void setEnabled(boolean enabled) {
        // Calling again with the current value does nothing.
        if (_enabled != enabled) {
            _enabled = enabled;
            for (IContent content : _contentList) {
                if (_enabled) {
                    IContentLifecycle.ReadyState readyState = content.getLifecycleDelegate().getReadyState();
                    if (readyState.ordinal() >= _readyStateOrdinal) {
                        _readyContent.add(content);
                        _pendingContent.remove(content);
                    } else {
                        _pendingContent.add(content);
                        _readyContent.remove(content);
                    }
                    content.getLifecycleDelegate().addReadyToDisplayHandler(this);
                } else {
                    content.getLifecycleDelegate().removeReadyToDisplayHandler(this);
                    _pendingContent.clear();
                    _readyContent.clear();
                }
            }
            // Disabling sends no notification and leaves _contentShown as it was. On re-enable,
            // the listener is notified only if readiness changed while disabled.
            if (_enabled) {
                updateContentShown();
            }
        }
    }
    
    /**
     * May be called from a background thread; re-posts itself to the UI thread
     */
    @Override
    public void onDispatch(final IContent data) {
        // Off the main thread, the same data is reposted and this call returns, so a dispatch
        // updates the sets only on the UI thread.
        if (!_threadUtils.isMainThread()) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onDispatch(data);
                }
            });
            return;
        }
        // Dispatches that arrive while disabled are dropped, including a reposted one that runs
        // after disabling.
        if (_enabled) {
            IContentLifecycle.ReadyState readyState = data.getLifecycleDelegate().getReadyState();
            // An item whose state falls back below the threshold returns to pending, which hides
            // the whole set.
            if (readyState.ordinal() >= _readyStateOrdinal) {
                _readyContent.add(data);
                _pendingContent.remove(data);
            } else {
                _pendingContent.add(data);
                _readyContent.remove(data);
            }
            DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "ContentReadyHandler.onDispatch(key=%s) readyState=%s/%s, pendingCount=%d, readyCount=%d, %s %s",
                    _key, readyState, _readyState, _pendingContent.size(), _readyContent.size(), data.getClass().getSimpleName(), data instanceof IOverlayView ? ((IOverlayView)data).getData().id : null);
            updateContentShown();
        }
    }
    
    /**
     * For example, with three items of which two are ready, one is pending and nothing is shown.
     * When the third reports ready, the pending set empties and onShowContent fires once. Later
     * ready dispatches change nothing.
     */
    private void updateContentShown() {
        if (_pendingContent.isEmpty()) {
            if (!_contentShown) {
                _contentShown = true;
                _listener.onShowContent(_key);
            }
        } else {
            if (_contentShown) {
                _contentShown = false;
                _listener.onHideContent(_key);
            }
        }
    }

}
