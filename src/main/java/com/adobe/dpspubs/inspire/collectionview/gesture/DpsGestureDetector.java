/*
 * Extends the platform GestureDetector so that a two-finger scale gesture takes precedence over
 * taps and scrolls, and so that other code can read touch state. Each event goes first to
 * DpsScaleGestureDetector; only when no two-pointer scale is in progress does the base detector
 * see it. Down, up and cancel events update _dpsHandlingPointer, and after an up _isScaling is
 * cleared only after a 100 ms delay. A weakly held set of views in motion is kept alongside, and
 * reset clears it together with the listener's state.
 */
package com.adobe.dpspubs.inspire.collectionview.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DpsGestureDetector extends GestureDetector {

    private boolean _dpsHandlingPointer = false;
    private boolean _isScaling = false;
    /**
     * Weak keys let views that are no longer referenced elsewhere drop out of the set on their
     * own.
     */
    private final Set<View> _viewsInMotion =
            Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    private DpsGestureListener _gestureListener;
    private DpsScaleGestureDetector _scaleGestureDetector;

    /**
     * Posted after an up event so that isScaling stays true briefly after a pinch ends.
     */
    private Runnable _resetIsScaling = new Runnable()
    {
        @Override
        public void run()
        {
            _isScaling = false;
        }
    };

    @Inject
    public DpsGestureDetector (Context context, DpsGestureListener listener)
    {
        // The null check has to follow super because the superclass constructor call must come
        // first.
        super(context, listener);

        if(listener == null)
        {
            throw new IllegalArgumentException("Listener must not be null.");
        }

        // we don't use longpresses
        this.setIsLongpressEnabled(false);

        _gestureListener = listener;

        // The scale detector reports to the same listener as the base detector.
        _scaleGestureDetector = new DpsScaleGestureDetector(context, _gestureListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        boolean handled = false;

        _scaleGestureDetector.onTouchEvent(e);
        // Both conditions must hold, so a third finger sends the event on to the base detector.
        if(_scaleGestureDetector.isInProgress()
                && e.getPointerCount() == 2)
        {
            _isScaling = true;
            handled = true;
        }
        else // zoom gesture takes precedence over other gestures
        {
            handled |= super.onTouchEvent(e);
        }

        int action = e.getActionMasked();
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        switch (action)
        {
        case MotionEvent.ACTION_DOWN:
            // A new touch sequence starts with scaling cleared.
            _dpsHandlingPointer = true;
            _isScaling = false;
            uiHandler.removeCallbacks(_resetIsScaling);
            break;
        case MotionEvent.ACTION_UP:
            // The listener's onUp result is ORed in, so an up event can count as handled even if
            // the base detector ignored it.
            handled |= _gestureListener.onUp(e);
            _dpsHandlingPointer = false;
            // For example, a pinch that ends with an up event still reports isScaling true for 100
            // ms afterward.
            uiHandler.postDelayed(_resetIsScaling, 100L);
            break;
        case MotionEvent.ACTION_CANCEL:
            _dpsHandlingPointer = false;
            break;
        }

        return handled;
    }

    public boolean isDpsHandlingPointer()
    {
        return _dpsHandlingPointer;
    }

    public void setDpsHandlingPointer(boolean newValue)
    {
        _dpsHandlingPointer = newValue;
    }

    public boolean isScaling()
    {
        return _isScaling;
    }

    public void addViewInMotion(View v)
    {
        synchronized (_viewsInMotion)
        {
            _viewsInMotion.add(v);
        }
    }

    public void removeViewInMotion(View v)
    {
        synchronized (_viewsInMotion)
        {
            _viewsInMotion.remove(v);
        }
    }

    public void reset()
    {
        // Clears the tracked views and then lets the listener reset its own gesture state.
        _viewsInMotion.clear();
        _gestureListener.reset();
    }

}
