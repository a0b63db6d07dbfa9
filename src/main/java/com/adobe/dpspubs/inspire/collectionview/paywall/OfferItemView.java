/*
 * Shows one tappable row of the paywall offer list that starts a purchase of its offer.
 * OffersAdapter calls init when it binds the row, supplying the content element, the offer, the
 * gesture mode and the executor. Until then those fields are null, and a click only logs an error.
 * When custom gestures are enabled, onTouchEvent reports touches as unhandled, so a tap reaches
 * the click only through the listener returned by getOnGestureListener, whose onSingleTapUp calls
 * performClick. Otherwise the standard LinearLayout touch handling fires the click listener, which
 * hands the purchase to the background executor.
 */
package com.adobe.dpspubs.inspire.collectionview.paywall;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.collectionview.gesture.HasOnGestureListener;
import com.adobe.dpspubs.inspire.collectionview.gesture.OnGestureListener;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.entitlement.Offer;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.utils.DpsActivity;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

public class OfferItemView extends LinearLayout implements HasOnGestureListener {
    private Offer _offer = null;
    private ContentElement<?> _element = null;
    /**
     * Chooses which path turns a tap into a click: true routes touches through the gesture
     * listener, and false routes them through the LinearLayout's own touch handling.
     */
    private boolean _customGesturesEnabled = true;

    private BackgroundExecutor _executor = null;

    private final OnGestureListener.SimpleOnGestureListener _gestureListener
            = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returns true for every down event, marking the touch sequence as handled so that the
            // later tap-up is still delivered.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Routes the tap through the same click listener set in the constructor, so both
            // gesture modes start a purchase in one place.
            return OfferItemView.this.performClick();
        }
    };

    public OfferItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is read at click time, so the purchase is tied to whichever
                // activity is current then; the instanceof test also rejects a null activity.
                final Activity activity = MainApplication.getCurrentActivity();
                if (null != _offer && null != _element && activity instanceof DpsActivity) {
                    // The purchase call runs on the executor's thread rather than the UI thread
                    // that delivered the click.
                    _executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            _element.purchase(_offer.id, (DpsActivity) activity);
                        }
                    });
                } else {
                    DpsLog.e(DpsLogCategory.PURCHASING, "Missing required data for purchase.");
                }
            }
        });
    }

    public void init(ContentElement<?> element, Offer offer, boolean customGesturesEnabled,
                     BackgroundExecutor executor) {
        _element = element;
        _offer = offer;
        // Stored on each bind because recycled rows can be reused with a different setting.
        this._customGesturesEnabled = customGesturesEnabled;
        _executor = executor;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With custom gestures on, this returns false without calling the superclass, so the
        // view's own click detection never sees the touch.
        return _customGesturesEnabled ? false : super.onTouchEvent(event);
    }
}
