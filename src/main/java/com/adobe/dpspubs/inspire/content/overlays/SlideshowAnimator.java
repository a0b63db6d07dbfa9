/*
 * Cross-fades state views of a multi-state overlay. The constructor builds one AnimatorSet that
 * plays a 0→1 alpha animation on the incoming view and a 1→0 one on the outgoing view together,
 * and listens to that set. start lifts the incoming view's visibility blocker and runs the set.
 * Both cancel and the set's natural end go through terminate, which blocks the outgoing view; only
 * a natural end calls the completion handler, passing it the incoming view. Every state change
 * holds the caller-supplied synchronizer, so animators sharing one lock serialize their starts and
 * terminations.
 */
package com.adobe.dpspubs.inspire.content.overlays;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.signal.Signal;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;

public class SlideshowAnimator implements Animator.AnimatorListener {

    @Inject
    /* package */ AnimatorSetFactory _animatorSetFactory;

    private final StateView _fadeInView;
    private final StateView _fadeOutView;
    private final MultiStateOverlayView _msoView;
    private final AnimatorSet _animatorSet;
    private final boolean _needsSoftwareRendering;
    private final Object _synchronizer;

    private boolean _isCanceled = false;

    private boolean _isTerminated = false;

    private Signal.Handler<StateView> _handler;

    public SlideshowAnimator(final MultiStateOverlayView msoView, final StateView fadeInView,
                             final StateView fadeOutView, final int duration, final Object synchronizer) {
        // Injection must come before createAnimatorSet below, or _animatorSetFactory would be
        // null.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // At least one of the two views is required
        if (fadeInView == null && fadeOutView == null) {
            // Either view may be null to fade only one side, but not both, since the set would
            // then have nothing to play.
            throw new InvalidParameterException("Cannot create a crossfade animation without at least one view object.");
        }

        _msoView = msoView;
        _fadeInView = fadeInView;
        _fadeOutView = fadeOutView;
        _synchronizer = synchronizer;
        _animatorSet = _animatorSetFactory.createAnimatorSet();
        Collection<Animator> animators = new ArrayList<Animator>();

        // Prepare the fade in animation
        if (fadeInView != null) {
            Animator fadeInAnimator = ObjectAnimator.ofFloat(_fadeInView, "alpha", 0f, 1f);
            fadeInAnimator.setDuration(duration);
            animators.add(fadeInAnimator);
        }

        // Prepare the fade out animation
        if (fadeOutView != null) {
            Animator fadeOutAnimator = ObjectAnimator.ofFloat(_fadeOutView, "alpha", 1f, 0f);
            fadeOutAnimator.setDuration(duration);
            animators.add(fadeOutAnimator);
        }

        _animatorSet.addListener(this);
        _animatorSet.playTogether(animators);
        // True only on API 15; on that version start moves the views to software layers and cancel
        // moves them back to hardware.
        _needsSoftwareRendering = Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    public void setAnimationsCompleteHandler(Signal.Handler<StateView> handler) {
        _handler = handler;
    }

    public void start() {

        synchronized (_synchronizer) {
            // Once terminated by cancel or a natural end, start does nothing, so a cancel that
            // takes the lock first keeps the set from ever running.
            if (!_isTerminated) {
                // On this platform version the animated views are switched to software rendering
                if (_fadeInView != null) {
                    if (_needsSoftwareRendering) {
                        _fadeInView.setLayerType(View.LAYER_TYPE_SOFTWARE);
                    }
                    // The multi-state overlay view is the blocker token; removing it lets the
                    // incoming view show while its alpha rises from 0.
                    _fadeInView.getLifecycleDelegate().removeVisibilityBlocker(_msoView);
                }
                if (_fadeOutView != null && _needsSoftwareRendering) {
                    _fadeOutView.setLayerType(View.LAYER_TYPE_SOFTWARE);
                }
                _animatorSet.start();
            }
        }
    }

    public void cancel() {
        // false marks this as a cancel rather than a natural end.
        terminate(false);
    }

    public boolean isCanceled() {
        return _isCanceled;
    }

    private void terminate(boolean isEnded) {
        synchronized (_synchronizer) {
            // A natural end sets only _isTerminated, so a later cancel still runs; a second cancel
            // finds _isCanceled set and does nothing.
            if (!_isCanceled) {
                _isTerminated = true;
                if (!isEnded) {
                    _isCanceled = true;
                    // Stop the animation
                    if (_animatorSet.isRunning()) {
                        // end() jumps the animators to their final values and reports
                        // onAnimationEnd on this thread; the lock is reentrant, and because
                        // _isCanceled is already true, that nested terminate(true) returns without
                        // calling the handler.
                        _animatorSet.end();
                    }

                    // Return the view to Hardware rendering
                    if (_fadeInView != null && _needsSoftwareRendering) {
                        _fadeInView.setLayerType(View.LAYER_TYPE_HARDWARE);
                    }
                    if (_fadeOutView != null && _needsSoftwareRendering) {
                        _fadeOutView.setLayerType(View.LAYER_TYPE_HARDWARE);
                    }
                }
                if (_fadeOutView != null) {
                    // Both paths block the outgoing view with the overlay view as token, hiding it
                    // after its alpha has reached 0.
                    _fadeOutView.getLifecycleDelegate().addVisibilityBlocker(_msoView);
                }

                if (isEnded && _handler != null) {
                    // The handler gets the incoming view, which is null when only a fade-out was
                    // built.
                    _handler.onDispatch(_fadeInView);
                }
            }
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Also reached from end() during cancel, where the _isCanceled check makes it a no-op.
        terminate(true);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
