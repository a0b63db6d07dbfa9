package com.adobe.dpspubs.inspire.collectionview.gesture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.ScaleGestureDetector;

/**
 * Custom ScaleGestureDetector implementation that forces some specific configuration.
 * <p>This ScaleGestureDetector class forces any application using it to explicitely declare a listener.</p>
 */
public class DpsScaleGestureDetector extends ScaleGestureDetector
{
    /**
     * Standard Constructor. Similar to the {@link ScaleGestureDetector} version, except the listener is a mandatory
     * parameter.
     *
     * @param context Application's context
     * @param listener The scale listener used by the scale gesture detector.
     */
    @SuppressLint("NewApi")
    public DpsScaleGestureDetector(Context context, DpsGestureListener listener)
    {
        // The null check comes after super() because Java requires super() to be the first
        // statement, so the base class receives the listener before it is validated.
        super(context, listener);

        if (listener == null)
        {
            throw new IllegalArgumentException("Listener must not be null.");
        }

        // setQuickScaleEnabled exists only from API 19, and quick scale is on by default there, so
        // a double-tap-and-drag would otherwise trigger a scale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // Quick scale detection is turned off.
            setQuickScaleEnabled(false);
        }
    }
}
