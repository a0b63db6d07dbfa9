package com.adobe.dpspubs.inspire.collectionview.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.adobe.dpspubs.inspire.collectionview.gesture.HasOnGestureListener;
import com.adobe.dpspubs.inspire.collectionview.gesture.OnGestureListener;

/**
 * RecyclerView that scrolls through the custom gesture listener and hands leftover vertical scroll
 * to its parent at the ends of the list.
 */
public abstract class DpsRecyclerView extends RecyclerView implements HasOnGestureListener {

    private boolean _customGesturesEnabled = true;

    private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        private boolean inScrollVerticalState = false;
        private boolean inScrollHorizontalState = false;

        // Distance moved back toward the list after a hand-off; its sign decides when scrolling
        // returns to this view.
        private int verticalHandoffDistance = 0;
        private boolean hasHandedOffScroll = false;
        private boolean handoffUp = false;

        @Override
        public boolean onDown(MotionEvent e) {
            // Each gesture restarts direction detection and hand-off state; handoffUp is
            // reassigned whenever a hand-off occurs.
            inScrollVerticalState = false;
            inScrollHorizontalState = false;

            hasHandedOffScroll = false;
            verticalHandoffDistance = 0;

            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // ignore flings if the view can't scroll vertically (e.g. empty view) or if the
            // gesture was recognized as a horizontal scroll
            if (canScrollVertically() && !inScrollHorizontalState) {
                // Velocity is negated because a downward finger fling scrolls content toward the
                // start.
                return fling(0, (int) -velocityY);
            } else {
                return false;
            }
        }

        @Override
        public boolean onUp(MotionEvent ev) {
            if (inScrollVerticalState) {
                trackScroll();
            }

            return true;
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D scrollDelta) {
            ScrollDescriptor sd = null;

            // Direction is locked on the first scroll of a gesture, with ties counted as vertical.
            if (!inScrollHorizontalState && !inScrollVerticalState) {
                // first time scrolling, let's figure out if this is intended to be
                // a vertical scroll or a horizontal scroll
                if (Math.abs(scrollDelta.x) > Math.abs(scrollDelta.y)) {
                    inScrollHorizontalState = true;
                } else {
                    inScrollVerticalState = true;
                }
            }

            if (!hasHandedOffScroll) {
                sd = new ScrollDescriptor();

                if (!hasHandedOffScroll) {
                    if (inScrollHorizontalState) {
                        // In a horizontal gesture only the vertical part is offered, so the
                        // horizontal part falls to other views.
                        sd.delta.y = scrollDelta.y;
                    } else {
                        int currentPosition = computeVerticalScrollOffset();
                        int maxPosition = computeMaxVerticalScrollOffset();

                        sd.delta.x = scrollDelta.x;
                        if (scrollDelta.y > 0) {
                            // Clamped to the scroll left before the end; e.g. offset 900, maximum
                            // offset 1000, delta 300 gives 100 and triggers a hand-off.
                            sd.delta.y = Math.min(scrollDelta.y, (maxPosition - currentPosition));
                        } else {
                            sd.delta.y = Math.max(scrollDelta.y, (currentPosition * -1));
                        }
                    }

                    // check if this scroll would hand off at the end of list...
                    if (sd.delta.y != scrollDelta.y) {
                        // The delta was clamped, so the list hit an end and the rest goes to the
                        // parent.
                        hasHandedOffScroll = true;
                        if (scrollDelta.y > 0) {
                            handoffUp = false;
                        } else {
                            handoffUp = true;
                        }
                    }
                    sd.consumed = sd.delta;
                }

                // A zero offer returns null so another view can take the scroll.
                if (sd.consumed.equals(0, 0)) {
                    sd = null;
                }
            }

            return sd;
        }

        @Override
        public Vector2D allowScroll(Vector2D scrollDelta) {
            if (hasHandedOffScroll) {
                verticalHandoffDistance += scrollDelta.y;
                // Scrolling returns once the reverse movement crosses zero; the overshoot is
                // subtracted, e.g. handoffUp with distance 5 from delta 8 leaves 3.
                if (handoffUp && (verticalHandoffDistance > 0) || (!handoffUp && (verticalHandoffDistance < 0))) {
                    hasHandedOffScroll = false;
                    Vector2D newDelta = new Vector2D(scrollDelta.x, (scrollDelta.y - verticalHandoffDistance));
                    verticalHandoffDistance = 0;

                    return newDelta;
                }
            }
            return scrollDelta;
        }

        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor) {
            if (inScrollVerticalState) {
                scrollBy(0, delta.y);
            }
            return delta;
        }
    };

    public DpsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Since this view handles custom gestures, ensure that
        // this view is clickable so that the gestures aren't intercepted
        // by other views
        setClickable(true);
    }

    /**
     * Checks whether the content is larger than the visible area.
     * 
     * @return true if the view can be scrolled vertically
     */
    protected boolean canScrollVertically() {
        // Equal range and extent means all content fits and nothing can scroll.
        return computeVerticalScrollRange() != computeVerticalScrollExtent();
    }

    /**
     * The largest vertical scroll offset: the scroll range less the visible extent.
     */
    protected int computeMaxVerticalScrollOffset() {
        return computeVerticalScrollRange() - computeVerticalScrollExtent();
    }

    /**
     * Hook called at the end of a vertical scroll; empty here.
     */
    protected void trackScroll() {
    }

    /**
     * This API allows the application to enable or disable all the custom gestures on this view.
     * When gestures are disabled, the custom OnGestureListener cannot be used
     * for gesture processing. In such cases, the default gestures of RecyclerView are used.
     * 
     * @param enable Set <code>true</code> to enable custom gestures handling and
     *            <code>false</code> to disable them.
     */
    public void setCustomGesturesEnabled(boolean enable) {
        _customGesturesEnabled = enable;
    }

    /**
     * Method to process touch events.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Disable default gesture handling if _customGesturesEnabled is true.
        if (_customGesturesEnabled) {
            // Returning false lets the custom listener drive all touch handling.
            return false;
        } else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }
}
