/*
 * Forwards every layout size change of the view to one optional listener, after the ImageView has
 * handled it. Only the new width and height are passed on, and the last listener set replaces any
 * earlier one.
 */
package com.adobe.dpspubs.inspire.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that tells a listener when its size changes, so that an image can be fetched at a
 * resolution matching the laid-out size.
 */
public class SizeListeningImageView extends ImageView {

    /**
     * Listener told of the view's new width and height.
     */
    public interface OnSizeChangedListener {
        void onSizeChanged(int w, int h);
    }

    /**
     * Null means size changes are not reported; setting null stops reporting.
     */
    private OnSizeChangedListener _onSizeChangedListener = null;

    public SizeListeningImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        _onSizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass runs first, so the listener is told only after the view has taken its new
        // size.
        super.onSizeChanged(w, h, oldw, oldh);
        if (_onSizeChangedListener != null) {
            _onSizeChangedListener.onSizeChanged(w, h);
        }
    }
}
