/*
 * Tracks where a content item sits in the lifecycle as controllers move it between in view, near,
 * far, exit far and outside. Each transition keeps the previous state and builds a new
 * LoadPriority from the content type, the new state and a sub-priority. A change of ready state
 * notifies the ready-to-display handlers with the content. Visibility blockers form a set: the
 * first one added hides the view, removing the last shows it, and each change is applied on the
 * main thread and announced on the changing-visibility signal.
 */
package com.adobe.dpspubs.inspire.content.delegates;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.adobe.dpspubs.inspire.collectionview.controller.WindowLocation;
import com.adobe.dpspubs.inspire.content.IContent;
import com.adobe.dpspubs.inspire.content.LoadPriority;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * Default lifecycle of a content: records the state, load priority and window location it is
 * given, its focus, its ready state, and hides its view while any visibility blocker is set.
 * Content classes subclass it to load and unload in the lifecycle callbacks.
 */
public class ContentLifecycleDelegate implements IContentLifecycle {

    protected final IContent _content;
    protected final LoadPriority.ContentType _contentType;

    /**
     * New content is outside every window until a controller places it.
     */
    protected volatile LifecycleState _state = LifecycleState.OUTSIDE;
    /**
     * The state before the last transition, so a subclass can tell a repeated callback from a
     * real change.
     */
    protected volatile LifecycleState _prevState = LifecycleState.OUTSIDE;
    protected volatile boolean _isFocused = false;
    /**
     * Guarded by its own monitor, since blockers may be added and removed from any thread.
     */
    protected final Set<Object> _visibilityBlockers = new HashSet<Object>();

    private volatile ReadyState _readyState = ReadyState.NONE;
    private volatile LoadPriority _loadPriority;
    private volatile WindowLocation _windowLocation = null;

    private final SignalFactory.SignalImpl<IContent> _readyToDisplaySignal;
    private final SignalFactory.SignalImpl<Integer> _changingVisibilitySignal;

    public ContentLifecycleDelegate(IContent content, LoadPriority.ContentType contentType, SignalFactory signalFactory) {
        _content = content;
        _contentType = contentType;
        // Built from the initial OUTSIDE state with sub-priority 0, so getLoadPriority never
        // returns null before the first transition.
        _loadPriority = new LoadPriority(contentType, _state, 0);
        _readyToDisplaySignal = signalFactory.createSignal();
        _changingVisibilitySignal = signalFactory.createSignal();
    }

    @Override
    public LifecycleState getLifecycleState() {
        return _state;
    }

    @Override
    public ReadyState getReadyState() {
        return _readyState;
    }

    @Override
    public void setReadyState(ReadyState readyState) {
        // Setting the current value again dispatches nothing, so handlers only hear real changes.
        if (_readyState != readyState) {
            _readyState = readyState;
            _readyToDisplaySignal.dispatch(_content);
        }
    }

    public LoadPriority getLoadPriority() {
        return _loadPriority;
    }

    /**
     * The window location of the last NEAR or FAR transition.
     */
    public WindowLocation getWindowLocation() {
        return _windowLocation;
    }

    @Override
    public void onInView() {
        setState(LifecycleState.IN_VIEW, 0);
    }

    @Override
    public void onExitInView() {
        // Only leaves IN_VIEW; if the content is already NEAR or FAR, this call is ignored rather
        // than pulling it back to NEAR.
        if (_state == LifecycleState.IN_VIEW) {
            setState(LifecycleState.NEAR, 0);
        }
    }

    @Override
    public void onNear(int subPriority, WindowLocation location) {
        // Only NEAR and FAR transitions store a location, so other transitions leave the last one
        // in place.
        _windowLocation = location;
        setState(LifecycleState.NEAR, subPriority);
    }

    @Override
    public void onFar(int subPriority, WindowLocation location) {
        _windowLocation = location;
        setState(LifecycleState.FAR, subPriority);
    }

    @Override
    public void onOutside() {
        setState(LifecycleState.OUTSIDE, 0);
    }

    @Override
    public void onExitFar() {
        setState(LifecycleState.EXIT_FAR, 0);
    }

    @Override
    public void onFocus() {
        // Focus is a separate flag and no lifecycle transition changes it.
        _isFocused = true;
    }

    @Override
    public void onUnfocus() {
        _isFocused = false;
    }

    @Override
    public boolean isFocused() {
        return _isFocused;
    }

    @Override
    public boolean addVisibilityBlocker(Object blocker) {
        final boolean hide;
        synchronized (_visibilityBlockers) {
            // Checked under the lock together with the add, so only the first blocker hides the
            // view: adding A returns true, then adding B, or A again, returns false.
            hide = _visibilityBlockers.isEmpty();
            _visibilityBlockers.add(blocker);
        }
        // The view change happens outside the lock, so signal handlers never run while the set is
        // held.
        if (hide) {
            setContentVisibility(blocker, View.INVISIBLE);
        }
        return hide;
    }

    @Override
    public boolean removeVisibilityBlocker(Object blocker) {
        final boolean show;
        synchronized (_visibilityBlockers) {
            // True only if this blocker was present and was the last one: with A and B set,
            // removing A returns false, removing B then returns true, and removing an unknown
            // blocker returns false.
            show = _visibilityBlockers.remove(blocker) && _visibilityBlockers.isEmpty();
        }
        if (show) {
            setContentVisibility(blocker, View.VISIBLE);
        }
        return show;
    }

    @Override
    public void addReadyToDisplayHandler(Signal.Handler<IContent> handler) {
        _readyToDisplaySignal.add(handler);
    }

    @Override
    public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler) {
        _readyToDisplaySignal.remove(handler);
    }

    @Override
    public Signal<Integer> getChangingVisibilitySignal() {
        return _changingVisibilitySignal;
    }

    /**
     * Shows or hides the content's view. Views may only change on the main thread, so a call from
     * another thread is posted there.
     *
     * @param mask the blocker whose change caused the visibility change
     * @param visibility View.VISIBLE or View.INVISIBLE
     */
    protected void setContentVisibility(final Object mask, final int visibility) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            applyVisibility(visibility);
        } else {
            // Posting means the change lands later, after the calling thread has already returned.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    applyVisibility(visibility);
                }
            });
        }
    }

    private void applyVisibility(int visibility) {
        final View view = _content.getView();
        // Web content has no view once it is released.
        if (view != null) {
            view.setVisibility(visibility);
        }
        // Dispatched even when there is no view, so listeners still learn of the change.
        _changingVisibilitySignal.dispatch(visibility);
    }

    private void setState(LifecycleState state, int subPriority) {
        DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE, "%s: %s -> %s", _content.getClass().getSimpleName(), _state, state);
        // Runs even when the new state equals the current one, so after a repeated callback
        // _prevState and _state match.
        _prevState = _state;
        _state = state;
        // Replaced with a new object on every transition rather than changed in place, so a caller
        // holding an earlier one keeps the old priority.
        _loadPriority = new LoadPriority(_contentType, state, subPriority);
    }
}
