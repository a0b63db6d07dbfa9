package com.adobe.dpspubs.inspire.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.collectionview.gesture.HasOnGestureListener;
import com.adobe.dpspubs.inspire.collectionview.gesture.OnGestureListener;
import com.adobe.dpspubs.inspire.content.MemoryManager;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Image button that invalidates memory lifecycle windows on every click, then notifies added
 * listeners in order.
 */
public class InvalidateLifecycleButton extends ImageView implements HasOnGestureListener {
    @Inject MemoryManager _memoryManager;

    private boolean _customGesturesEnabled = true;

    private final List<OnClickListener> _clickListeners = new ArrayList<OnClickListener>();

    public InvalidateLifecycleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // The own click listener is installed once; callers must use addOnClickListener, since
        // setOnClickListener would replace it.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                _memoryManager.onLifecycleWindowsInvalidated();
                for (OnClickListener l : _clickListeners) {
                    l.onClick(v);
                }
            }
        });
    }

    public void addOnClickListener(OnClickListener listener) {
        _clickListeners.add(listener);
    }

    /**
     * This API allows the application to enable or disable all the custom gestures on this view.
     * When gestures are disabled, the custom OnGestureListener cannot be used
     * for gesture processing. In such cases, the default gestures of ImageView is used.
     *
     * @param enable Set <code>true</code> to enable custom gestures handling and
     *            <code>false</code> to disable them.
     */
    public void setCustomGesturesEnabled(boolean enable) {
        _customGesturesEnabled = enable;
    }

    // **********************************************************************************************
    // HasOnGestureListener
    // **********************************************************************************************

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap from the custom gesture listener is turned into a click so the invalidation
            // always runs.
            boolean consumed = performClick();
            return consumed;
        }
    };

    // Disable default gesture handling if _customGesturesEnabled is true.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (_customGesturesEnabled) {
            return false;
        } else {
            return super.onTouchEvent(event);
        }
    }
}
