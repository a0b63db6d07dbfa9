/*
 * Bridges the custom gesture system to SwipeRefreshLayout's built-in pull-to-refresh. The view's
 * own touch interception and handling are switched off, and the gesture listener instead builds
 * DOWN, MOVE and UP MotionEvents from its callbacks and feeds them to the superclass's
 * onInterceptTouchEvent, then to its onTouchEvent once interception has returned true. Across
 * callbacks the listener shares the down time, the last built position, the intercept state, the
 * delta offered in canScroll and whether an UP has been sent. The callbacks expect onDown, then
 * canScroll/doScroll pairs, then onUp. They call _listener without a null check, so an
 * OnDpsRefreshListener must be set before gestures arrive.
 */
package com.adobe.dpspubs.inspire.collectionview.view;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.adobe.dpspubs.inspire.collectionview.gesture.HasOnGestureListener;
import com.adobe.dpspubs.inspire.collectionview.gesture.OnGestureListener;

public class DpsSwipeRefreshView extends SwipeRefreshLayout implements HasOnGestureListener {

    /**
     * Adds show and hide notifications for the refresh indicator to the plain refresh callback.
     */
    public static interface OnDpsRefreshListener extends OnRefreshListener {
        public void refreshUiShown();

        public void refreshUiHidden();
    }

    /**
     * Only assigned when the listener passed to setOnRefreshListener implements
     * OnDpsRefreshListener.
     */
    private OnDpsRefreshListener _listener;
    /**
     * When false, canScroll returns null, so this view claims no scroll.
     */
    private boolean _scrollEnabled = true;
    private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        private boolean inScrollVerticalState = false;
        private boolean inScrollHorizontalState = false;

        private long _downTime = 0;
        // Rounded coordinates of the last event built; each MOVE is offset from here.
        private Vector2D _latestPosition = new Vector2D(0, 0);
        // Becomes true once the superclass's intercept check accepts an event; from then on events
        // go to its onTouchEvent.
        private boolean _isIntercepted = false;
        // A copy of the delta offered in canScroll; doScroll compares it with the delta it
        // receives.
        private Vector2D _suggestedDelta = null;
        // True means no gesture is open towards the superclass, so a later doScroll must first
        // send a new DOWN.
        private boolean _upSent = true;

        @Override
        public boolean onDown(MotionEvent e) {
            inScrollVerticalState = false;
            inScrollHorizontalState = false;
            _upSent = false;
            _downTime = e.getDownTime();
            // The down time is kept so every event built later belongs to the same gesture.
            MotionEvent downEvent = MotionEvent.obtain(_downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
                    e.getX(), e.getY(), 0);
            processMotionEvent(downEvent);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onUp(MotionEvent ev) {
            // send an up event if one hasn't been sent yet
            if (!_upSent) {
                _upSent = true;
                MotionEvent upEvent = MotionEvent.obtain(_downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                        ev.getX(), ev.getY(), 0);
                processMotionEvent(upEvent);
            }
            // When no refresh started, the indicator is reported hidden on release.
            if (!isRefreshing()) {
                _listener.refreshUiHidden();
            }
            // Reset so the next gesture starts from position (0, 0) with no interception.
            _downTime = 0;
            _latestPosition.set(0, 0);
            _isIntercepted = false;
            return true;
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D scrollDelta) {

            ScrollDescriptor sd = null;

            if (_scrollEnabled) {
                // The axis is locked on the first scroll of a gesture, and ties go vertical: a
                // delta of (5, 5) locks vertical.
                if (!inScrollHorizontalState && !inScrollVerticalState) {
                    // first time scrolling, lets figure out if this is intended to be a vertical
                    // scroll or a horizontal scroll
                    if (Math.abs(scrollDelta.x) > Math.abs(scrollDelta.y)) {
                        inScrollHorizontalState = true;
                    } else {
                        inScrollVerticalState = true;
                    }
                }

                // A horizontal gesture returns null, leaving the scroll to other handlers.
                if (!inScrollHorizontalState) {
                    sd = new ScrollDescriptor();
                    sd.delta.x = scrollDelta.x;
                    sd.delta.y = scrollDelta.y;
                    sd.consumed.x = scrollDelta.x;
                    sd.consumed.y = scrollDelta.y;

                    _suggestedDelta = new Vector2D(sd.delta);
                }
            }

            return sd;
        }

        @Override
        public Vector2D allowScroll(Vector2D scrollDelta) {
            return scrollDelta;
        }

        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor) {
            boolean isBeingIntercepted = false;
            // A delta that differs from the one offered in canScroll is treated as interception by
            // another handler, and the gesture is closed with an UP.
            if (!_suggestedDelta.equals(delta)) {
                isBeingIntercepted = true;
            }

            long time = SystemClock.uptimeMillis();
            // The position moves opposite to the delta: last y 100 with delta.y -30 gives y 130, a
            // downward pull.
            float x = _latestPosition.x - delta.x;
            float y = _latestPosition.y - delta.y;
            if (isBeingIntercepted) {
                MotionEvent upEvent = MotionEvent.obtain(_downTime, time, MotionEvent.ACTION_UP, x, y, 0);
                processMotionEvent(upEvent);

                _listener.refreshUiHidden();
                _upSent = true;
                _isIntercepted = false;
            } else {
                // After an interception UP, a scroll that resumes reopens the gesture with a DOWN
                // at the last position.
                if (_upSent) {
                    _upSent = false;
                    MotionEvent downEvent = MotionEvent.obtain(_downTime, time, MotionEvent.ACTION_DOWN,
                            _latestPosition.x, _latestPosition.y, 0);
                    processMotionEvent(downEvent);
                }

                MotionEvent moveEvent = MotionEvent.obtain(_downTime, time, MotionEvent.ACTION_MOVE, x, y, 0);

                processMotionEvent(moveEvent);
            }
            return scroll;
        }

        private void processMotionEvent(MotionEvent e) {
            // Rounding keeps _latestPosition in the same whole-pixel units that the MOVE offsets
            // build on.
            _latestPosition.set(Math.round(e.getX()), Math.round(e.getY()));
            if (_isIntercepted) {
                DpsSwipeRefreshView.super.onTouchEvent(e);
            } else if (DpsSwipeRefreshView.super.onInterceptTouchEvent(e)) {
                _isIntercepted = true;
                _listener.refreshUiShown();
            }
        }
    };

    public DpsSwipeRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Since this view handles custom gestures, ensure that
        // this view is clickable so that the gestures aren't intercepted
        // by other views
        setClickable(true);
    }

    /**
     * Reporting that the child can never scroll up lets a downward pull start a refresh at any
     * time.
     */
    @Override
    public boolean canChildScrollUp() {
        return false;
    }

    /**
     * Touch events are not intercepted here; they are delivered through the
     * custom gesture listener instead.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Don't inherit the intercept touch event from SwipeRefreshLayout. The gesture
        // listener forwards the events to the SwipeRefreshLayout implementation.
        return false;
    }

    /**
     * Touch events are handled through the custom gesture listener, so default
     * touch handling is disabled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        super.setOnRefreshListener(listener);
        if (listener instanceof OnDpsRefreshListener) {
            _listener = (OnDpsRefreshListener) listener;
        }
    }

    public void setScrollEnabled(boolean enabled) {
        _scrollEnabled = enabled;
    }
}
