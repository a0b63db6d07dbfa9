/*
 * A tappable "update" pill: taps reach the view controller, and its text and refresh icon can be
 * restyled from a chrome style descriptor. Both the normal click path and the custom gesture
 * listener end in one click handler, which forwards to the controller only once setViewController
 * has supplied one. setCustomStyle looks up its child views each time it runs and changes only the
 * attributes the descriptor sets.
 */
package com.adobe.dpspubs.inspire.browseview.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.chrome.ChromeStyleDescriptor;
import com.adobe.dpspubs.inspire.chrome.ChromeView;
import com.adobe.dpspubs.inspire.collectionview.controller.AbstractEntityViewController;
import com.adobe.dpspubs.inspire.collectionview.gesture.HasOnGestureListener;
import com.adobe.dpspubs.inspire.collectionview.gesture.OnGestureListener;
import com.adobe.dpspubs.inspire.utils.FontUtils;

public class UpdatePill extends FrameLayout implements ChromeView, HasOnGestureListener {

    private AbstractEntityViewController _viewController;
    private OnGestureListener _gestureListener;

    public UpdatePill(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Injection runs at construction, before the listeners are set up.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        addOnClickListener();

        // Lets a custom gesture pipeline drive the pill even where ordinary touch dispatch does
        // not reach it.
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown and onUp reports those events as handled to the
                // gesture pipeline.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Goes through performClick so a gesture tap reaches the same handler as an
                // ordinary click.
                UpdatePill.this.performClick();
                return true;
            }

            @Override
            public boolean onUp(MotionEvent ev) {
                return true;
            }
        };
    }

    public void setViewController(AbstractEntityViewController viewController) {
        _viewController = viewController;
    }

    private void addOnClickListener() {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap made before setViewController is called is silently ignored.
                if (_viewController != null) {
                    _viewController.onUpdatePillTapped(UpdatePill.this);
                }
            }
        });
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        // The inflated layout must supply children with these ids; they are looked up anew on
        // every call.
        ImageView refreshIcon = (ImageView) findViewById(R.id.refresh_icon);
        TextView textView = (TextView) findViewById(R.id.pill_text);

        // A null descriptor leaves the pill as it is, and each null attribute keeps its current
        // look.
        if (ccsd != null) {
            if (ccsd.fontColor != null) {
                textView.setTextColor(ccsd.fontColor.intValue());
            }

            if (ccsd.fontFace != null) {
                textView.setTypeface(fontUtils.getFontFace(ccsd.fontFace));
            }

            if (ccsd.fontSize != null) {
                // TextView.setTextSize with one argument treats the value as scaled pixels, so 14
                // means 14sp.
                textView.setTextSize(ccsd.fontSize.intValue());
            }

            if (ccsd.primaryColor != null) {
                refreshIcon.setColorFilter(ccsd.primaryColor.intValue());
            }

            if (ccsd.backgroundColor != null) {
                // set pill color
                Drawable updatePill = textView.getBackground();
                // SRC_IN keeps the drawable's shape and transparency but replaces its color with
                // the given one.
                updatePill.setColorFilter(ccsd.backgroundColor.intValue(), PorterDuff.Mode.SRC_IN);

                if (ccsd.backgroundOpacity != null) {
                    // Opacity is a 0–1 fraction scaled to the 0–255 alpha range and truncated,
                    // e.g. 0.5 gives 127; it is applied only when a background color is also set.
                    updatePill.setAlpha((int) (ccsd.backgroundOpacity * 255.0F));
                }
            }
        }
    }
}
