/*
 * A FrameLayout for drawer content that reports to accessibility only what its visible children
 * contain, walking them from last added to first so the list begins with the child drawn on top.
 */
package com.adobe.dpspubs.inspire.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class CollectionDrawerLayoutContentView extends FrameLayout {
    public CollectionDrawerLayoutContentView(Context context) {
        super(context);
    }

    public CollectionDrawerLayoutContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollectionDrawerLayoutContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Adds only the visible children (topmost first) for accessibility.
     */
    @Override
    public void addChildrenForAccessibility(ArrayList<View> childrenForAccessibility) {
        int childCount = getChildCount();
        for (int i = childCount - 1; i >= 0; i--) {
            View child = getChildAt(i);
            // INVISIBLE and GONE children contribute nothing, and neither does anything inside
            // them; each visible child adds its own accessibility children to the shared list.
            if (child.getVisibility() == View.VISIBLE) {
                child.addChildrenForAccessibility(childrenForAccessibility);
            }
        }
    }
}
