/*
 * A FrameLayout that accepts children carrying plain ViewGroup.LayoutParams by converting those
 * params during measurement.
 */
package com.adobe.dpspubs.inspire.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Container view of one element of a collection (an article or a browse page), as placed in the collection's scroll
 * view. Its controller stacks the content, the splash screen, the paywall and the update pill in it.
 */
public class EntityView extends FrameLayout {

    public EntityView(Context context) {
        super(context);
    }

    public EntityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The controllers size their content with plain ViewGroup.LayoutParams after adding it; those
     * are taken as frame layout params.
     */
    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        if (!checkLayoutParams(child.getLayoutParams())) {
            // The measuring in ViewGroup casts to margin layout params, so a plain params object
            // would throw ClassCastException. The converted params keep width and height, get zero
            // margins and default gravity, and are what the later layout pass finds.
            child.setLayoutParams(generateLayoutParams(child.getLayoutParams()));
        }
        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
    }
}
