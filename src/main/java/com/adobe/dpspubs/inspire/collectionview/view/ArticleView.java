/*
 * Wraps an entity view that may host a ScrollView2D and relays the custom gesture callbacks to it.
 * The addView, removeView and removeAllViews overrides keep the hosted scroll view in _scrollView
 * and count how many were added, logging a warning when more than one is present. onDown decides
 * for each gesture whether the scroll view takes part and stores the answer in
 * _scrollViewReceivedOnDown. onUp, canScroll, allowScroll, doScroll, onFling and onCancel then
 * forward only while that flag is set and a scroll view is attached, so onDown must come first in
 * each gesture.
 */
package com.adobe.dpspubs.inspire.collectionview.view;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.dpspubs.inspire.collectionview.gesture.OnGestureListener;
import com.adobe.dpspubs.inspire.content.ScrollView2D;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.utils.UiUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class ArticleView extends EntityView implements OnGestureListener {

    /**
     * The number of scroll views that are attached to this view
     */
    private AtomicInteger _scrollViewCounter = new AtomicInteger(0);

    /**
     * The scroll view that is attached to this view
     */
    private ScrollView2D _scrollView = null;

    /**
     * Set by onDown for the current gesture and cleared by onUp or by the next onDown; every
     * forwarding callback checks it, so a gesture whose start the scroll view never saw is not
     * passed on to it.
     */
    private boolean _scrollViewReceivedOnDown = false;

    public ArticleView(Activity activity) {
        super(activity);
    }

    // **********************************************************************************************
    // Code to deal with the scroll view under the hood
    // **********************************************************************************************
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);

        if (child instanceof ScrollView2D) {
            // Only the first ScrollView2D becomes the delegate; later ones raise the count but are
            // never forwarded to.
            int count = _scrollViewCounter.incrementAndGet();
            if (count == 1) {
                _scrollView = (ScrollView2D) child;
            } else {
                DpsLog.w(DpsLogCategory.ARTICLE_VIEW, "ArticleView contains more than one ScrollView");
            }
        }
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();

        _scrollView = null;
        // With the count back at zero, the next ScrollView2D added becomes the delegate again.
        _scrollViewCounter.set(0);
    }

    @Override
    public void removeView(View view) {
        super.removeView(view);

        if (view instanceof ScrollView2D) {
            // Removing any ScrollView2D clears the delegate; a count still above zero afterwards
            // is logged with the same warning.
            _scrollView = null;
            int count = _scrollViewCounter.decrementAndGet();
            if (count != 0) {
                DpsLog.w(DpsLogCategory.ARTICLE_VIEW, "ArticleView contains more than one ScrollView");
            }
        }
    }

    // **********************************************************************************************
    // OnGestureListener implementation, just passes the gesture event on to its scroll view
    // **********************************************************************************************
    @Override
    public boolean onUp(MotionEvent ev) {
        if (_scrollViewReceivedOnDown) {
            _scrollViewReceivedOnDown = false;
            if (_scrollView != null) {
                return _scrollView.onUp(ev);
            }
        }
        // False also when the scroll view took the down but has since been removed.
        return false;
    }

    @Override
    public ScrollDescriptor canScroll(Vector2D scrollDelta) {
        // Null tells the caller there is nothing to scroll here unless the scroll view took part
        // in this gesture.
        ScrollDescriptor result = null;
        if (_scrollViewReceivedOnDown && _scrollView != null) {
            result = _scrollView.canScroll(scrollDelta);
        }
        return result;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (_scrollViewReceivedOnDown && _scrollView != null) {
            return _scrollView.onFling(e1, e2, velocityX, velocityY);
        }
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // The scroll view gets onDown only when UiUtils.childViewHitTest returns false for the raw
        // screen coordinates; in both branches true is returned so this view stays in the gesture.
        if (_scrollView != null && !UiUtils.childViewHitTest(_scrollView, e.getRawX(), e.getRawY())) {
            _scrollViewReceivedOnDown = true;
            _scrollView.onDown(e);
        } else {
            // user hit a view that was not a scroll view
            _scrollViewReceivedOnDown = false;
        }

        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        // Unexpected gesture listener call, but we don't care
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Unexpected gesture listener call, but we don't care
    }

    @Override
    public Vector2D allowScroll(Vector2D scrollDelta) {
        if (_scrollViewReceivedOnDown && _scrollView != null) {
            return _scrollView.allowScroll(scrollDelta);
        }

        // Without a participating scroll view the delta passes through unchanged.
        return scrollDelta;
    }

    @Override
    public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor) {
        // Stays null when nothing was forwarded, so no leftover delta is reported.
        Vector2D leftOverDelta = null;
        if (_scrollViewReceivedOnDown && _scrollView != null) {
            leftOverDelta = _scrollView.doScroll(delta, scroll, descriptor);
        }

        return leftOverDelta;
    }

    @Override
    public void onCancel() {
        if (_scrollViewReceivedOnDown && _scrollView != null) {
            _scrollView.onCancel();
        }
    }
}
