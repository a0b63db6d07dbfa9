/*
 * Holds one StateView per state of a multi-state overlay as full-size children, and unblocks only
 * the current one outside a crossfade. goToState is the one place where the state changes. It
 * moves visibility blockers or starts a SlideshowAnimator, saves the state name in the overlay
 * data store, updates readiness, drives the focus transitions and reports the new name on the
 * property signal. Binding actions, match bindings, flings and PlaySlideshowTask all reach
 * goToState on the main thread, through stepState for relative moves. The lifecycle delegate
 * forwards every call to the states, stops the slideshow when moving out of range, and returns to
 * the default state when focus is lost.
 */
package com.adobe.dpspubs.inspire.content.overlays;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.adobe.dpspubs.inspire.articlemodel.ChangeStateOverlayAction;
import com.adobe.dpspubs.inspire.articlemodel.MatchOverlayBinding;
import com.adobe.dpspubs.inspire.articlemodel.MultiStateOverlay;
import com.adobe.dpspubs.inspire.articlemodel.NextStateOverlayAction;
import com.adobe.dpspubs.inspire.articlemodel.OnEventOverlayBinding;
import com.adobe.dpspubs.inspire.articlemodel.OverlayAction;
import com.adobe.dpspubs.inspire.articlemodel.PauseOverlayAction;
import com.adobe.dpspubs.inspire.articlemodel.PlaySlideshowOverlayAction;
import com.adobe.dpspubs.inspire.articlemodel.ResetOverlayAction;
import com.adobe.dpspubs.inspire.articlemodel.SetPropertyOverlayAction;
import com.adobe.dpspubs.inspire.articlemodel.StopOverlayAction;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.DynamicContentContext;
import com.adobe.dpspubs.inspire.collectionview.controller.WindowLocation;
import com.adobe.dpspubs.inspire.collectionview.gesture.HasOnDoubleTapListener;
import com.adobe.dpspubs.inspire.collectionview.gesture.HasOnGestureListener;
import com.adobe.dpspubs.inspire.collectionview.gesture.OnGestureListener;
import com.adobe.dpspubs.inspire.content.IContent;
import com.adobe.dpspubs.inspire.content.IScalableContent;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle;
import com.adobe.dpspubs.inspire.content.overlays.binding.IBindableOverlayView;
import com.adobe.dpspubs.inspire.content.overlays.binding.IOverlayActionTarget;
import com.adobe.dpspubs.inspire.content.overlays.binding.OverlayBindingActionService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A multi-state overlay (slideshow): one of its states is shown at a time. The state changes by
 * swiping (when the overlay allows it) and by overlay actions: change state, next or previous
 * state, slideshow, reset. Each change crossfades over the state transition duration and is
 * reported to match bindings as the "state" property.
 */
public class MultiStateOverlayView extends FrameLayout implements IBindableOverlayView, IOverlayActionTarget,
        IScalableContent, HasOnGestureListener, HasOnDoubleTapListener {

    /**
     * The only property this overlay accepts from bindings and reports on its property signal; its
     * value is a state name.
     */
    public static final String PROPERTY_STATE = "state";

    /**
     * Creates the tasks that play slideshows.
     */
    public static class PlaySlideshowTaskFactory {
        PlaySlideshowTask createTask(MultiStateOverlayView view, PlaySlideshowOverlayAction action,
                                     ExecutionDelegate delegate, ThreadUtils threadUtils) {
            // Each slideshow action gets a new task, bound to the delegate that must be told done
            // when the slideshow ends.
            return new PlaySlideshowTask(view, action, delegate, threadUtils);
        }
    }

    /**
     * Steps through the states every delayInMs on the main thread, until it reaches the end (when
     * told to stop there) or is stopped.
     */
    static class PlaySlideshowTask implements Runnable {
        private final MultiStateOverlayView _view;
        private final PlaySlideshowOverlayAction _action;
        private final ExecutionDelegate _delegate;
        private final ThreadUtils _threadUtils;
        /**
         * Set once by stop; run checks it so that a callback already posted does nothing after a
         * stop.
         */
        private boolean _stopped = false;

        PlaySlideshowTask(MultiStateOverlayView view, PlaySlideshowOverlayAction action, ExecutionDelegate delegate,
                          ThreadUtils threadUtils) {
            _view = view;
            _action = action;
            _delegate = delegate;
            _threadUtils = threadUtils;
        }

        void start() {
            // The first step comes after one full delay, not at once.
            _threadUtils.postOnUiThread(this, _action.delayInMs, true);
        }

        /**
         * Ends the slideshow where it is; the action counts as done.
         */
        void stop() {
            // The guard means the delegate is told done at most once, whether the task ends by
            // itself or is stopped by the view.
            if (!_stopped) {
                _stopped = true;
                _threadUtils.removeUiThreadRunnable(this);
                _delegate.done();
            }
        }

        @Override
        public void run() {
            if (_stopped) {
                return;
            }
            // Steps forward unless reverseDirection is set, and wraps unless stopAtEnd is set. For
            // example, with 3 states, the last one current and stopAtEnd false, it wraps to the
            // first and posts the next step. With stopAtEnd true, stepState returns false and the
            // slideshow ends.
            if (_view.stepState(!_action.reverseDirection, !_action.stopAtEnd, _action.stateTransitionDurationInMs)) {
                _threadUtils.postOnUiThread(this, _action.delayInMs, true);
            } else {
                // The view drops its reference to this task before stop runs.
                _view.onSlideshowEnded(this);
                stop();
            }
        }
    }

    private final DynamicContentContext _contentContext;
    private final MultiStateOverlay _overlay;
    private final IOverlayDataStore _store;
    private final PlaySlideshowTaskFactory _slideshowTaskFactory;
    private final ThreadUtils _threadUtils;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
    private final SignalFactory.SignalImpl<Event> _eventSignal;
    /**
     * Kept in the iteration order of the overlay's states map, which defines next and previous and
     * makes the first entry the fallback default.
     */
    private final List<StateView> _stateViews = new ArrayList<StateView>();
    /**
     * Shared with the animators, so a start cannot overlap a cancel.
     */
    private final Object _animationSynchronizer = new Object();
    /**
     * Blocker key for hiddenUntilTriggered. It is removed by the first state change or slideshow
     * start and added again on unfocus.
     */
    private final Object HIDDEN_UNTIL_TRIGGERED = new Object();

    /**
     * Null only when the overlay has no states, and it stays null then, because goToState ignores
     * null.
     */
    private StateView _currentState = null;
    private SlideshowAnimator _animator = null;
    /**
     * The running slideshow, or null. It is cleared before the task is stopped and when the task
     * ends by itself.
     */
    private PlaySlideshowTask _slideshowTask = null;

    public MultiStateOverlayView(CollectionContext collectionContext, DynamicContentContext contentContext,
                                 MultiStateOverlay overlay, IOverlayDataStore store, OverlayFactory overlayFactory,
                                 PlaySlideshowTaskFactory slideshowTaskFactory, SignalFactory signalFactory,
                                 ThreadUtils threadUtils) {
        super(collectionContext.getActivity());
        if (overlay == null) {
            throw new IllegalArgumentException("Overlay is null");
        }
        _contentContext = contentContext;
        _overlay = overlay;
        _store = store;
        _slideshowTaskFactory = slideshowTaskFactory;
        _threadUtils = threadUtils;
        _propertyChangeSignal = signalFactory.createSignal();
        _eventSignal = signalFactory.createSignal();

        if (_overlay.contentDescriptionForAutomation != null) {
            setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        // The states are created up front; each creates its overlays on its first lifecycle call.
        for (MultiStateOverlay.State state : _overlay.states.values()) {
            final StateView stateView = overlayFactory.createStateView(collectionContext, contentContext, state, 1f, store);
            // Every state reports readiness, but _stateReadyHandler acts only for the current one.
            stateView.getLifecycleDelegate().addReadyToDisplayHandler(_stateReadyHandler);
            _stateViews.add(stateView);
            addView(stateView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        _lifecycleDelegate = new OverlayLifecycleDelegate(this, collectionContext.getOverlayBindingActionService(),
                signalFactory) {
            // The states go first, so their overlays exist when this overlay registers them for
            // binding.
            @Override
            public void onInView() {
                for (StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onInView();
                }
                super.onInView();
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                for (StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onNear(subPriority, location);
                }
                super.onNear(subPriority, location);
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                for (StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onFar(subPriority, location);
                }
                super.onFar(subPriority, location);
            }

            @Override
            public void onOutside() {
                for (StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onOutside();
                }
                super.onOutside();
            }

            @Override
            public void onExitFar() {
                // Any slideshow is stopped first, which tells its delegate done, before the states
                // get onExitFar.
                stopSlideshow();
                super.onExitFar();
                for (StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                // Gives the current state BECOME_ACTIVE again when focus returns, since goToState
                // sends it only while the overlay is focused.
                super.onFocus();
                if (_currentState != null) {
                    _currentState.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                // Back to the first look of the overlay, for the next time the article is read.
                stopSlideshow();
                // A duration of 0 switches at once without animation. If the default state is
                // already current, nothing changes and no property change is sent.
                goToState(getDefaultStateView(), 0);
                // Every state, the current one included, gets NONE, so none stays active while
                // unfocused.
                for (StateView stateView : _stateViews) {
                    stateView.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
                }
                if (_overlay.hiddenUntilTriggered) {
                    // Inside the delegate this adds the blocker to the delegate itself, the same
                    // as the constructor does.
                    addVisibilityBlocker(HIDDEN_UNTIL_TRIGGERED);
                }
            }
        };

        if (_overlay.hiddenUntilTriggered) {
            _lifecycleDelegate.addVisibilityBlocker(HIDDEN_UNTIL_TRIGGERED);
        }

        StateView initialState = null;
        // Restores the saved state name. A null store, a value that is not a String, or a name
        // that matches no state falls back to the default state.
        final Object storedState = store != null ? store.retrieveDataForOverlay(overlay) : null;
        if (storedState instanceof String) {
            initialState = getStateView((String) storedState);
        }
        if (initialState == null) {
            initialState = getDefaultStateView();
        }
        _currentState = initialState;
        // Blocks every other state, so only the initial state is visible from the start.
        for (StateView stateView : _stateViews) {
            if (stateView != _currentState) {
                stateView.getLifecycleDelegate().addVisibilityBlocker(this);
            }
        }
        updateReadyState();
    }

    public String getCurrentStateName() {
        return _currentState != null ? _currentState.getName() : null;
    }

    private StateView getDefaultStateView() {
        // The default state's id is matched against state names; if none matches, the first state
        // is used, or null when there are no states.
        if (_overlay.defaultState != null) {
            final StateView defaultState = getStateView(_overlay.defaultState.id);
            if (defaultState != null) {
                return defaultState;
            }
        }
        return _stateViews.isEmpty() ? null : _stateViews.get(0);
    }

    private StateView getStateView(String name) {
        for (StateView stateView : _stateViews) {
            // Returns the first state with this name, or null when no state has it.
            if (stateView.getName().equals(name)) {
                return stateView;
            }
        }
        return null;
    }

    /**
     * Shows the given state, crossfading for the given duration; the old state loses focus and its
     * media pause.
     */
    void goToState(final StateView next, int duration) {
        // For null, such as an unknown name, or for the state already current, nothing happens: no
        // store write and no signal.
        if (next == null || next == _currentState) {
            return;
        }
        // Any real state change reveals an overlay that was hidden until triggered.
        _lifecycleDelegate.removeVisibilityBlocker(HIDDEN_UNTIL_TRIGGERED);
        // A running crossfade is cancelled before the next one starts, so at most one animator
        // exists. Each animator is given _animationSynchronizer.
        if (_animator != null) {
            _animator.cancel();
            _animator = null;
        }

        final StateView previous = _currentState;
        _currentState = next;
        // The name is saved before the transition, so that the constructor restores this state the
        // next time the view is built with the same store.
        if (_store != null) {
            _store.storeDataForOverlay(_overlay, next.getName());
        }
        updateReadyState();

        if (previous != null) {
            // The old state gets BECOME_INACTIVE and then NONE, in that order. The new state gets
            // BECOME_ACTIVE only while the overlay is focused; otherwise onFocus sends it later.
            previous.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_INACTIVE);
            previous.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
        }
        if (_lifecycleDelegate.isFocused()) {
            next.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
        }

        // Crossfades only with a positive duration and an old state. Otherwise the blockers are
        // swapped at once, so a duration of 0 shows the new state immediately.
        if (duration > 0 && previous != null) {
            _animator = new SlideshowAnimator(this, next, previous, duration, _animationSynchronizer);
            _animator.setAnimationsCompleteHandler(_animationCompleteHandler);
            _animator.start();
        } else {
            // The new state is reset to its initial look before it is unblocked.
            next.resetToInitialState();
            next.getLifecycleDelegate().removeVisibilityBlocker(this);
            if (previous != null) {
                previous.getLifecycleDelegate().addVisibilityBlocker(this);
            }
        }

        DpsLog.d(DpsLogCategory.MSO, "MSO %s now in state %s", _overlay.id, next.getName());
        final PropertyChange change = new PropertyChange();
        change.name = PROPERTY_STATE;
        change.value = next.getName();
        change.view = this;
        // Dispatched on every real change, whatever its source, so match bindings also see swipes,
        // slideshow steps and resets.
        _propertyChangeSignal.dispatch(change);
    }

    /**
     * Moves to the next or previous state.
     *
     * @param wrap whether to go on from the last state to the first (and back)
     * @return false if there was no state to move to
     */
    boolean stepState(boolean forward, boolean wrap, int duration) {
        final int count = _stateViews.size();
        // With fewer than two states there is nowhere to step.
        if (count < 2 || _currentState == null) {
            return false;
        }
        // For example, with 4 states, index 0 and a backward step, index becomes -1. With wrap it
        // is (-1 + 4) % 4 = 3, the last state; without wrap the method returns false. Forward from
        // index 3 gives 4, which wraps to 0.
        int index = _stateViews.indexOf(_currentState) + (forward ? 1 : -1);
        if (index < 0 || index >= count) {
            if (!wrap) {
                return false;
            }
            index = (index + count) % count;
        }
        goToState(_stateViews.get(index), duration);
        return true;
    }

    private void onSlideshowEnded(PlaySlideshowTask task) {
        // Clears the field only if it still points at this task, so a newer slideshow started
        // meanwhile is kept.
        if (_slideshowTask == task) {
            _slideshowTask = null;
        }
    }

    private void stopSlideshow() {
        if (_slideshowTask != null) {
            final PlaySlideshowTask task = _slideshowTask;
            // The field is cleared before stop, so the done callback sees no running slideshow.
            _slideshowTask = null;
            task.stop();
        }
    }

    private void updateReadyState() {
        // Readiness mirrors the current state's; with no states at all the overlay counts as fully
        // ready.
        _lifecycleDelegate.setReadyState(_currentState != null
                ? _currentState.getLifecycleDelegate().getReadyState() : IContentLifecycle.ReadyState.FULL);
    }

    /**
     * Kept in fields: signals hold their handlers weakly.
     */
    private final Signal.Handler<IContent> _stateReadyHandler = new Signal.Handler<IContent>() {
        @Override
        public void onDispatch(IContent content) {
            // Readiness changes of states not shown are ignored; goToState picks up the new
            // state's readiness when it switches.
            if (content == _currentState) {
                updateReadyState();
            }
        }
    };

    private final Signal.Handler<StateView> _animationCompleteHandler = new Signal.Handler<StateView>() {
        @Override
        public void onDispatch(StateView fadedIn) {
            // Only clears the reference, so the next goToState has no finished animator to cancel.
            _animator = null;
        }
    };

    //region - Actions

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate,
                              OnEventOverlayBinding.Type eventType) {
        // Actions arrive on the binding service's threads; the views change on the main thread.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                executeActionOnUiThread(action, delegate);
            }
        });
    }

    private void executeActionOnUiThread(OverlayAction action, ExecutionDelegate delegate) {
        // Every action uses the overlay's transition duration except reset, which switches at
        // once.
        final int duration = _overlay.stateTransitionDuration;
        if (action instanceof ChangeStateOverlayAction) {
            final StateView next = getStateView(((ChangeStateOverlayAction) action).state);
            if (next == null) {
                // An unknown state name cancels the action instead of reporting done.
                delegate.cancel();
                return;
            }
            goToState(next, duration);
        } else if (action instanceof NextStateOverlayAction) {
            final NextStateOverlayAction nextAction = (NextStateOverlayAction) action;
            // A step past the end with stopAtEnd set changes nothing but is still reported done.
            stepState(nextAction.isForwardDirection, !nextAction.stopAtEnd, duration);
        } else if (action instanceof PlaySlideshowOverlayAction) {
            final PlaySlideshowOverlayAction slideshowAction = (PlaySlideshowOverlayAction) action;
            // With toggle set, a trigger while a slideshow plays only stops it, and the action is
            // done. Otherwise any running slideshow is stopped, which tells its delegate done, and
            // a new one starts.
            final boolean wasPlaying = _slideshowTask != null;
            stopSlideshow();
            if (!(wasPlaying && slideshowAction.toggle)) {
                _lifecycleDelegate.removeVisibilityBlocker(HIDDEN_UNTIL_TRIGGERED);
                _slideshowTask = _slideshowTaskFactory.createTask(this, slideshowAction, delegate, _threadUtils);
                _slideshowTask.start();
                // The slideshow reports done when it ends.
                return;
            }
        } else if (action instanceof PauseOverlayAction || action instanceof StopOverlayAction) {
            stopSlideshow();
        } else if (action instanceof ResetOverlayAction) {
            stopSlideshow();
            goToState(getDefaultStateView(), 0);
        } else if (action instanceof SetPropertyOverlayAction) {
            final SetPropertyOverlayAction setAction = (SetPropertyOverlayAction) action;
            // Only the state property can be set; any other name, or a name that matches no state,
            // cancels the action.
            final StateView next = PROPERTY_STATE.equals(setAction.propertyName) ? getStateView(setAction.propertyValue) : null;
            if (next == null) {
                delegate.cancel();
                return;
            }
            goToState(next, duration);
        } else {
            // Action types not handled here are logged and cancelled.
            DpsLog.w(DpsLogCategory.MSO, "MSO %s does not handle %s", _overlay.id, action.getClass().getSimpleName());
            delegate.cancel();
            return;
        }
        // Reached by every handled action except a slideshow that was started.
        delegate.done();
    }

    //endregion

    //region - IBindableOverlayView

    @Override
    public Signal<PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public Signal<Event> getEventSignal() {
        return _eventSignal;
    }

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService actionService) {
        // Each state registers its own child overlays; these exist only after its first lifecycle
        // call, which is why onInView forwards to the states before super.
        for (StateView stateView : _stateViews) {
            stateView.registerChildrenForBinding(actionService);
        }
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService actionService) {
        for (StateView stateView : _stateViews) {
            stateView.unregisterChildrenForBinding(actionService);
        }
    }

    /**
     * Sets the "state" property to the binding's value for a match or a mismatch.
     *
     * @param isMatch whether the watched attribute has the value to match
     */
    @Override
    public void handleMatch(MatchOverlayBinding binding, boolean isMatch) {
        // Other attributes are ignored. An unknown state name gives null from getStateView, which
        // goToState ignores.
        if (PROPERTY_STATE.equals(binding.attributeToSet)) {
            final String stateName = isMatch ? binding.valueToSetIfMatch : binding.valueToSetIfNoMatch;
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    goToState(getStateView(stateName), _overlay.stateTransitionDuration);
                }
            });
        }
    }

    @Override
    public MultiStateOverlay getData() {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }

    //endregion

    //region - IContent

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        int bytes = 0;
        for (StateView stateView : _stateViews) {
            // Sums every state, not only the one shown, since all of them receive the same
            // lifecycle calls.
            bytes += stateView.getMemoryEstimate(lifecycleState);
        }
        return bytes;
    }

    @Override
    public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect viewport,
                                 boolean isScalingComplete) {
        for (StateView stateView : _stateViews) {
            stateView.setScalingFactor(anchorScalingFactor, currentScalingFactor, viewport, isScalingComplete);
        }
        // Asks for a new layout after every state has been scaled.
        requestLayout();
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean viewInMotion) {
        for (StateView stateView : _stateViews) {
            stateView.setViewportWhenScaled(viewport, viewInMotion);
        }
    }

    //endregion

    //region - Gestures

    private boolean isHorizontalSwipe() {
        return _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL
                || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE;
    }

    private boolean isVerticalSwipe() {
        return _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.VERTICAL
                || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE;
    }

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Claims every down, so the following scrolls and flings come to this overlay.
            return true;
        }

        /**
         * A drag along the swipe axis belongs to this overlay, so the page does not move under it.
         */
        @Override
        public ScrollDescriptor canScroll(Vector2D scrollDelta) {
            // The larger component decides the axis, and a tie counts as horizontal. For example,
            // delta (10, -4) is horizontal: a horizontal overlay consumes x = 10 and leaves y,
            // while a vertical overlay returns null and the page scrolls.
            final boolean horizontal = Math.abs(scrollDelta.x) >= Math.abs(scrollDelta.y);
            if ((isHorizontalSwipe() && horizontal && scrollDelta.x != 0)
                    || (isVerticalSwipe() && !horizontal && scrollDelta.y != 0)) {
                final ScrollDescriptor descriptor = new ScrollDescriptor();
                descriptor.consumed.set(horizontal ? scrollDelta.x : 0, horizontal ? 0 : scrollDelta.y);
                return descriptor;
            }
            return null;
        }

        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor) {
            // Consumes exactly what canScroll claimed; nothing moves during the drag, and the
            // state changes only on fling.
            return descriptor.consumed;
        }

        /**
         * A swipe towards the start of the axis (left or up) shows the next state; the reverse
         * behaviours swap the directions.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            final boolean horizontal = Math.abs(velocityX) >= Math.abs(velocityY);
            final float velocity;
            if (isHorizontalSwipe() && horizontal) {
                velocity = velocityX;
            } else if (isVerticalSwipe() && !horizontal) {
                velocity = velocityY;
            } else {
                return false;
            }
            final boolean reverse = _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE
                    || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE;
            stopSlideshow();
            // A swipe always stops the slideshow first, and wrapping follows circularViewEnabled.
            // For example, HORIZONTAL_REVERSE with velocityX -800 steps backward.
            stepState((velocity < 0) != reverse, _overlay.circularViewEnabled, _overlay.stateTransitionDuration);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            dispatchEvent(OnEventOverlayBinding.Type.CLICK);
            // Dispatches the event but returns false, so the tap is not reported as consumed.
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            dispatchEvent(OnEventOverlayBinding.Type.DOUBLECLICK);
            return false;
        }
    };

    private void dispatchEvent(OnEventOverlayBinding.Type type) {
        final Event event = new Event();
        event.type = type;
        event.view = this;
        _eventSignal.dispatch(event);
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    //endregion
}
