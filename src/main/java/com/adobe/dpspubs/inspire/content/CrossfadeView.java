package com.adobe.dpspubs.inspire.content;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.collectionview.controller.WindowLocation;
import com.adobe.dpspubs.inspire.content.delegates.ContentLifecycleDelegate;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.UiUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Crossfade view consists of mutliple sub views, it will automatically load and display them as needed and will watch
 * the foreground view for readiness in order to crossfade to the foreground as needed.
 * <p/>
 * Optionally a viewport view can also be specified which will also be handled during loading and the event that view
 * window positions change.
 */
public class CrossfadeView extends ViewGroup implements IContent, IScalableContent, OnImmediateScreenChangeListener {

    /**
     * The ui thread utils used to perform ui thread related operations.
     */
    @Inject
    ThreadUtils _threadUtils;

    /**
     * Handler for listening for ready state changes on the background view
     */
    private Signal.Handler<IContent> _backgroundReadyHandler = null;

    /**
     * Set when a crossfade was requested off the ui thread while the view was not attached to a window, so that the
     * crossfade is performed once it gets attached.
     */
    private final AtomicBoolean _needsCrossfadeOnAttach = new AtomicBoolean(false);

    /**
     * Toggles between true when a crossfade is initialized, and false when removing the foreground from being visible
     * or the crossfade is completed.
     */
    private final AtomicBoolean _crossfadeToForegroundInitiated = new AtomicBoolean(false);

    /**
     * The view scale for our sub view, adjusted on the call to set the scaling factor
     */
    private float _viewportViewScale = 1f;

    /**
     * The rectangle position of this view for calculating it's visibility within a viewport
     */
    private final Rect _viewPositionRect = new Rect(0, 0, 0, 0);

    /**
     * Rectangle for holding the viewport calculated for the sub viewport view
     */
    private final Rect _viewportRect = new Rect(0, 0, 0, 0);

    /**
     * The background view which is displayed before the foreground view and is displayed until it's readiness is
     * complete
     */
    protected final IContent _backgroundView;

    /**
     * The foreground view which is displayed when loaded and we have been told to switch
     */
    protected final IContent _foregroundView;

    /**
     * Optional sub view who's viewport will be set for its use.
     */
    protected final IContent _viewportView;

    /**
     * The duration of the cross fading between foreground and background
     */
    private final int _crossfadeDuration;

    /**
     * A signal handler tacked onto the signal handler of the foreground view for determining when ready state changes
     * occur.
     */
    private final Signal.Handler<IContent> _foregroundReadyHandler;

    /**
     * While the foreground is disabled, lifecycle signals are not passed on to the foreground and viewport views.
     * When it gets enabled again the current lifecycle state is triggered again to refresh them.
     */
    private boolean _foregroundViewsEnabled = true;

    /**
     * Runnable posted on the main thread for crossfading when a crossfade is requested off the ui thread.
     */
    private final Runnable _crossfadeRunnable = new Runnable() {
        @Override
        public void run() {
            crossfadeToForegroundView();
        }
    };

    /**
     * A signal handler tacked onto the changing visibility signal of the foreground view for determining when the
     * background view can be hidden or shown.
     */
    private final Signal.Handler<Integer> _foregroundChangingVisibilityHandler;

    /**
     * The lifecycle delegate which is responsible for all lifecycle states
     */
    protected final ContentLifecycleDelegate _lifecycleDelegate;

    /**
     * Constructor
     *
     * @param activity        the parent activity responsible for initializing the page.
     * @param loadingPriority the group of loading priority for this view for when it cache manages cache entry
     *                        eviction.
     * @param backgroundView  the backgound view the default view to display before it has been set, this is usually
     *                        some static content like an asset.
     * @param foregroundView  Used to create the content view to be displayed after the backgound view.
     * @param viewport        optional viewport view who also needs to have pushes updated viewports
     * @param signalFactory   the signal factory for making our lifecycle delegate
     * @param crossfadeTime   the duration of the cross fading between foreground and background
     */
    public CrossfadeView(Activity activity,
                         LoadPriority.ContentType loadingPriority,
                         IContent backgroundView,
                         IContent foregroundView,
                         IContent viewport,
                         SignalFactory signalFactory,
                         int crossfadeTime) {
        // Injection runs right after super so _threadUtils is set before any handler below can
        // fire and reach postCrossfadeToForegroundView.
        super(activity);
        final MainApplication mainApp = MainApplication.getApplication();
        mainApp.getApplicationGraph().inject(this);

        // Only the foreground is required; background and viewport may be null, and every use of
        // them below is null-checked.
        if (foregroundView == null) {
            throw new IllegalArgumentException("Foreground view was null");
        }

        // The viewport is later cast to IScalableContent in setScalingFactor and
        // setViewportWhenScaled, so the type is checked here rather than failing at the cast.
        if (viewport != null && !(viewport instanceof IScalableContent)) {
            throw new IllegalArgumentException("Viewport view must implement IScalableContent");
        }

        //assign the data elements
        _backgroundView = backgroundView;
        _foregroundView = foregroundView;
        _viewportView = viewport;

        //the duration of the crossfade
        _crossfadeDuration = crossfadeTime;

        // setup the lifecycle delegate and override what we need to
        _lifecycleDelegate = new ContentLifecycleDelegate(this, loadingPriority, signalFactory) {
            @Override
            public void onInView() {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onInView();
                }

                // Background lifecycle always passes through; foreground and viewport only do
                // while enabled, and setForegroundEnabled replays the current state when they are
                // enabled again.
                if (_foregroundViewsEnabled) {
                    _foregroundView.getLifecycleDelegate().onInView();
                    if (_viewportView != null) {
                        _viewportView.getLifecycleDelegate().onInView();
                    }
                }
                super.onInView();
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onNear(subPriority, location);
                }

                if (_foregroundViewsEnabled) {
                    _foregroundView.getLifecycleDelegate().onNear(subPriority, location);
                    if (_viewportView != null) {
                        _viewportView.getLifecycleDelegate().onNear(subPriority, location);
                    }
                }
                super.onNear(subPriority, location);
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onFar(subPriority, location);
                }

                if (_foregroundViewsEnabled) {
                    _foregroundView.getLifecycleDelegate().onFar(subPriority, location);

                    if (_viewportView != null) {
                        _viewportView.getLifecycleDelegate().onFar(subPriority, location);
                    }
                }
                // Our ready state is recomputed here from the children's states before the base
                // delegate handles onFar.
                CrossfadeView.this.updateReadyState();

                super.onFar(subPriority, location);
            }

            @Override
            public void onOutside() {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onOutside();
                }

                if (_foregroundViewsEnabled) {
                    _foregroundView.getLifecycleDelegate().onOutside();
                    if (_viewportView != null) {
                        _viewportView.getLifecycleDelegate().onOutside();
                    }
                }
                // The state is forced to NONE rather than derived, whatever the children report.
                setReadyState(IContentLifecycle.ReadyState.NONE);
                super.onOutside();
            }

            @Override
            public void onExitFar() {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onExitFar();
                }
                // Unlike the other transitions, exit-far reaches foreground and viewport even
                // while they are disabled.
                _foregroundView.getLifecycleDelegate().onExitFar();
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onExitFar();
                }
                setReadyState(IContentLifecycle.ReadyState.NONE);
                super.onExitFar();
            }

            @Override
            public boolean addVisibilityBlocker(Object blocker) {
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().addVisibilityBlocker(blocker);
                }

                // The viewport's result is ignored; only the foreground's answer is returned to
                // the caller.
                return _foregroundView.getLifecycleDelegate().addVisibilityBlocker(blocker);
            }

            @Override
            public boolean removeVisibilityBlocker(Object blocker) {
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().removeVisibilityBlocker(blocker);
                }

                // A crossfade starts only when removing the blocker returned true; a false result
                // leaves things as they are.
                if (_foregroundView.getLifecycleDelegate().removeVisibilityBlocker(blocker)) {
                    CrossfadeView.this.postCrossfadeToForegroundView();
                    return true;
                }
                return false;
            }
        };

        // //////////////////////////////
        // create our ready signals
        // //////////////////////////////

        // setup the ready to display signal handler for switching to the foreground and updating our lifecycle state
        _foregroundReadyHandler = new Signal.Handler<IContent>() {
            @Override
            public void onDispatch(IContent content) {
                // Anything short of FULL cancels a pending crossfade and blocks the foreground
                // using this view as the blocker key. FULL removes that block, which in turn
                // triggers the crossfade through removeVisibilityBlocker above.
                if (content.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL) {
                    postCancelCrossfadeToForegroundView();
                    _lifecycleDelegate.addVisibilityBlocker(CrossfadeView.this);
                } else {
                    _lifecycleDelegate.removeVisibilityBlocker(CrossfadeView.this);
                }
                updateReadyState();
            }
        };
        _foregroundView.getLifecycleDelegate().addReadyToDisplayHandler(_foregroundReadyHandler);

        // add the background view first so it sits below the foreground
        if (_backgroundView != null) {
            // Children are drawn in insertion order, so the background goes first to sit beneath
            // the foreground and viewport.
            addView(_backgroundView.getView(), -1);

            // setup the ready state signal handler and updating our readyness state
            _backgroundReadyHandler = new Signal.Handler<IContent>() {
                @Override
                public void onDispatch(IContent content) {
                    // update our reasons to report the correct data
                    updateReadyState();
                }
            };
            _backgroundView.getLifecycleDelegate().addReadyToDisplayHandler(_backgroundReadyHandler);

            // block or unblock the background view as the foreground view changes its visibility
            _foregroundChangingVisibilityHandler = new Signal.Handler<Integer>() {
                @Override
                public void onDispatch(Integer data) {
                    // While the foreground shows, the background is blocked unless a crossfade is
                    // running; then the background stays until the animation ends and blocks it
                    // itself. When the foreground goes invisible, the background is unblocked
                    // again.
                    switch (data) {
                        case View.VISIBLE:
                            if (!_crossfadeToForegroundInitiated.get()) {
                                _backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
                            }
                            break;
                        case View.INVISIBLE:
                            _backgroundView.getLifecycleDelegate().removeVisibilityBlocker(CrossfadeView.this);
                            break;
                        default:
                            break;
                    }
                }
            };
            _foregroundView.getLifecycleDelegate().getChangingVisibilitySignal()
                    .add(_foregroundChangingVisibilityHandler);
        } else {
            _foregroundChangingVisibilityHandler = null;
        }

        // add the foreground view after the background this way if no cross fading is desired it works as expected
        addView(_foregroundView.getView(), -1);

        // add the viewport within this as well
        if (_viewportView != null) {
            addView(_viewportView.getView(), -1);
        }
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public void onImmediateScreenEnter() {
        // The background gets the immediate screen enter only while the foreground is not fully
        // ready, since it would otherwise be hidden.
        if ((_backgroundView instanceof OnImmediateScreenChangeListener) &&
            _foregroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL) {
            ((OnImmediateScreenChangeListener) _backgroundView).onImmediateScreenEnter();
        }
    }

    @Override
    public void onImmediateScreenExit() {
    }

    public void setForegroundEnabled(boolean enabled) {
        // Repeating the same value is a no-op. Only enabling replays the lifecycle, so the
        // foreground and viewport catch up to the state they missed while disabled.
        if (_foregroundViewsEnabled != enabled) {
            _foregroundViewsEnabled = enabled;
            if (enabled) {
                switch (_lifecycleDelegate.getLifecycleState()) {
                    case IN_VIEW:
                        _lifecycleDelegate.onInView();
                        break;
                    case NEAR:
                        _lifecycleDelegate.onNear(_lifecycleDelegate.getLoadPriority().getSubPriority(),
                                _lifecycleDelegate.getWindowLocation());
                        break;
                    case FAR:
                        _lifecycleDelegate.onFar(_lifecycleDelegate.getLoadPriority().getSubPriority(),
                                _lifecycleDelegate.getWindowLocation());
                        break;
                    case OUTSIDE:
                        _lifecycleDelegate.onOutside();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Updates the reasons relative to the background view and foreground view readiness
     */
    private void updateReadyState() {
        // Foreground FULL or PARTIAL maps straight through. With foreground NONE we report PARTIAL
        // if a background exists and is at least partly ready, so the background alone counts as
        // something to show.
        switch (_foregroundView.getLifecycleDelegate().getReadyState()) {
            case FULL:
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                break;
            case PARTIAL:
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
                break;
            case NONE:
                if (_backgroundView != null && _backgroundView.getLifecycleDelegate().getReadyState()
                    != IContentLifecycle.ReadyState.NONE) {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
                } else {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                }
                break;
        }
    }

    /**
     * Dispatches a crossfade on the main ui thread
     */
    private void postCrossfadeToForegroundView() {
        // The flag is set before any dispatch, so a cancel that arrives in between clears it and
        // the crossfade becomes a no-op.
        _crossfadeToForegroundInitiated.set(true);
        if (_threadUtils.isMainThread()) {
            crossfadeToForegroundView();
        } else {
            // This shares a lock with the attach hook and the cancel path, so a request cannot be
            // lost between the getHandler check and onAttachedToWindow reading the flag.
            // getHandler returns null while detached.
            synchronized (_needsCrossfadeOnAttach) {
                if (getHandler() == null) {
                    // flag for a crossfade once we are attached
                    _needsCrossfadeOnAttach.set(true);
                } else {
                    // we are attached so post to the ui thread now
                    _threadUtils.postOnUiThread(_crossfadeRunnable, 0, true);
                }
            }
        }
    }

    /**
     * Called on the ui thread to perform a crossfade.
     */
    private void crossfadeToForegroundView() {
        // sanity check the right thread is called
        if (!_threadUtils.isMainThread()) {
            throw new RuntimeException("Crossfading must be performed on the ui thread");
        }

        // only crossfade if one was requested and not cancelled since
        if (_crossfadeToForegroundInitiated.get()) {
            // With a zero or negative duration the foreground just appears at once; the flag is
            // cleared and the background is never blocked here.
            if (_crossfadeDuration > 0) {
                final AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(_crossfadeDuration);
                // Fill-after keeps the foreground at full alpha after the animation; otherwise it
                // would snap back.
                animation.setFillAfter(true);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The background is hidden only once the fade has ended, so nothing shows
                        // through during the fade.
                        if (_backgroundView != null) {
                            _backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
                        }
                        _crossfadeToForegroundInitiated.set(false);
                    }
                });

                // An explicit start time makes the animation begin on the next frame, because
                // setAnimation by itself does not start it.
                animation.setStartTime(AnimationUtils.currentAnimationTimeMillis());

                _foregroundView.getView().setAnimation(animation);
            } else {
                _crossfadeToForegroundInitiated.set(false);
            }
        }
    }

    /**
     * Dispatches a crossfade cancel on the main ui thread
     */
    private void postCancelCrossfadeToForegroundView() {
        if (_threadUtils.isMainThread()) {
            cancelCrossfadeToForegroundView();
        } else {
            synchronized (_needsCrossfadeOnAttach) {
                // While detached nothing is running, so clearing the pending-on-attach flag is
                // enough to cancel.
                if (getHandler() == null) {
                    // drop any crossfade pending for the attach
                    _needsCrossfadeOnAttach.set(false);
                } else {
                    // we are attached so post to the ui thread now
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelCrossfadeToForegroundView();
                        }
                    });
                }
            }
        }
    }

    /**
     * Cancels the crossfading to the foreground by clearing the crossfade animation.
     */
    private void cancelCrossfadeToForegroundView() {
        // sanity check the right thread is called
        if (!_threadUtils.isMainThread()) {
            throw new RuntimeException("Crossfading must be performed on the ui thread");
        }

        // only cancel if we were still waiting to crossfade
        if (_crossfadeToForegroundInitiated.getAndSet(false)) {
            _foregroundView.getView().clearAnimation();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // if we were waiting to do a crossfade, do it now
        synchronized (_needsCrossfadeOnAttach) {
            // The flag is consumed here so the crossfade runs at most once per pending request.
            // Note that postCrossfadeToForegroundView sets the initiated flag again.
            if (_needsCrossfadeOnAttach.getAndSet(false) && _crossfadeDuration >= 0) { // don't crossfade if negative
                // duration
                postCrossfadeToForegroundView();
            }
        }
    }

    /**
     * Sets the scaling on the foreground view, background (if there) and the viewport (if there).
     *
     * @param viewportAnchor     used to anchor the scaling of the page
     * @param scalingFactor      the scaling factor
     * @param parentViewportRect the parent viewport
     * @param scalingComplete    flag for when the scaling is complete
     */
    @Override
    public void setScalingFactor(float viewportAnchor, float scalingFactor, Rect parentViewportRect, boolean
            scalingComplete) {
        synchronized (this) { // calls may come from multiple threads
            // Zero or negative factors are ignored. An unchanged factor is reapplied only on the
            // final call that reports scaling complete.
            if ((scalingComplete || scalingFactor != _viewportViewScale) && scalingFactor > 0) {
                _viewportViewScale = scalingFactor;

                // set our all of our view scales
                if (_backgroundView != null) {
                    ((IScalableContent) _backgroundView)
                            .setScalingFactor(viewportAnchor, scalingFactor, null, scalingComplete);
                }

                ((IScalableContent) _foregroundView)
                        .setScalingFactor(viewportAnchor, scalingFactor, null, scalingComplete);

                //if there is a view to update.
                if (_viewportView != null) {
                    // Our own bounds in parent coordinates are used to turn the parent viewport
                    // into one relative to this view, stored in _viewportRect.
                    _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
                    UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, parentViewportRect,
                            _viewportRect);

                    ((IScalableContent) _viewportView)
                            .setScalingFactor(viewportAnchor, scalingFactor, _viewportRect, scalingComplete);
                }

                //request the layout.
                requestLayout();
            }
        }
    }

    /**
     * Sets the viewport for when scaled, passing the viewport view a viewport relative to this view's position
     *
     * @param parentViewport the parent viewport
     * @param isScaling      flag for when the view is being actively scaled
     */
    @Override
    public void setViewportWhenScaled(Rect parentViewport, boolean isScaling) {
        synchronized (this) { // calls may come from multiple threads
            // call through to the view that wants a viewport update if there is one.
            if (_viewportView != null) {
                _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
                UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, parentViewport,
                        _viewportRect);

                ((IScalableContent) _viewportView).setViewportWhenScaled(_viewportRect, isScaling);
            }
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int hwLayerType) {
        // Returning false reports that this container does not take a hardware layer type itself.
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // The estimate is the sum of every existing child's estimate for the given state.
        int size = _foregroundView.getMemoryEstimate(state);
        if (_backgroundView != null) {
            size += _backgroundView.getMemoryEstimate(state);
        }

        if (_viewportView != null) {
            size += _viewportView.getMemoryEstimate(state);
        }
        return size;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // -1 is MATCH_PARENT, so children fill this view by default.
        return new LayoutParams(-1, -1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // obtain the max size and stretch the available area
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);

        // iterate over the children and measure them to stretch to the full view size
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(width,
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int usedWidth = getWidth();
        int usedHeight = getHeight();

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // Every visible child is stacked at the same full-size bounds; children marked GONE
            // are skipped.
            if (child.getVisibility() != GONE) {
                child.layout(0, 0, usedWidth, usedHeight);
            }
        }
    }

}
