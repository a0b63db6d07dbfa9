/*
 * A FrameLayout that forwards each real size change to a single listener; this is the hook through
 * which the collection is laid out to the view's size.
 */
package com.adobe.dpspubs.inspire.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root view of a collection fragment (R.layout.fragment_collection). It stacks the collection's scroll view, the
 * splash screen and the paywall, and reports its size so the controller can lay the collection out.
 */
public class CollectionView extends FrameLayout {

    public interface OnSizeChangedListener {
        public void onSizeChanged(int width, int height);
    }

    /**
     * Holds at most one listener; setting another replaces it.
     */
    private OnSizeChangedListener _onSizeChangedListener = null;

    public CollectionView(Context context) {
        super(context);
    }

    public CollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        // Passing null stops the callbacks.
        _onSizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A view that is not laid out yet (0 x 0) gives the controller nothing to lay out.
        if (_onSizeChangedListener != null && w > 0 && h > 0) {
            _onSizeChangedListener.onSizeChanged(w, h);
        }
    }
}
