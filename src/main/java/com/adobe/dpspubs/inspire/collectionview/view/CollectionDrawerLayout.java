/*
 * A DrawerLayout that chrome customization can switch off and that captures edge swipes for its
 * left drawer. The constructor injects ChromeCustomization and reads shouldHideDrawer once. When
 * it is true, openDrawer does nothing and both touch methods return false. Otherwise touches are
 * intercepted only while the left drawer is visible, and onTouchEvent consumes a gesture that
 * starts near the left edge or runs while the drawer is visible. Opening the drawer also refreshes
 * the drawer list and scrolls it to its selected item.
 */
package com.adobe.dpspubs.inspire.collectionview.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.collectionview.drawer.DrawerAdapter;
import com.adobe.dpspubs.inspire.collectionview.drawer.DrawerView;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;

import javax.inject.Inject;

public class CollectionDrawerLayout extends DrawerLayout {
    /**
     * Computed once when the class loads, from the application context, and rounded to whole
     * pixels; it is compared against raw screen X.
     */
    public static final int SWIPE_OPEN_THRESHOLD = Math
            .round(MainApplication.getAppContext().getResources().getDimension(R.dimen.drawer_swipe_open_threshold));

    @Inject
    ChromeCustomization _chromeCustomization;
    private boolean _forceConsumeGesture = false;
    private boolean _isDrawerDisabled = false;

    public CollectionDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Injection has to come before the next line, which dereferences the injected field.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _isDrawerDisabled = _chromeCustomization.shouldHideDrawer();
    }

    public CollectionDrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CollectionDrawerLayout(Context context) {
        this(context, null);
    }

    @Override
    public void openDrawer(int gravity) {
        if (!_isDrawerDisabled) {
            super.openDrawer(gravity);
            DpsLog.v(DpsLogCategory.DRAWER, "DrawerView@%x openDrawer", this.hashCode());
            // A missing drawer view or adapter is tolerated; the update runs before scrolling so
            // the selection reflects current data.
            DrawerView drawerView = (DrawerView) findViewById(R.id.drawer_list_container);
            if (drawerView != null) {
                DrawerAdapter adapter = drawerView.getDrawerAdapter();
                if (adapter != null) {
                    adapter.updateIfNeeded();
                }
                drawerView.scrollToSelectedItem();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean eventConsumed = false;
        if (!_isDrawerDisabled) {
            // With a threshold of 40, a down at raw x 25 starts forced consumption, while a down
            // at x 300 with the drawer closed leaves the event unconsumed.
            if (event.getAction() == MotionEvent.ACTION_DOWN && event.getRawX() < SWIPE_OPEN_THRESHOLD) {
                _forceConsumeGesture = true;
            }
            if (_forceConsumeGesture || this.isDrawerVisible(Gravity.LEFT)) {
                // UP or CANCEL ends forcing, and that last event is still passed to DrawerLayout;
                // any other action keeps forcing on, so a gesture stays with the layout even if
                // the drawer closes partway through it.
                if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                    _forceConsumeGesture = false;
                } else {
                    _forceConsumeGesture = true;
                }
                super.onTouchEvent(event);
                eventConsumed = true;
            }
        }
        return eventConsumed;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean onInterceptResult = false;
        if (!_isDrawerDisabled) {
            // Focus is requested on every intercept check while the drawer is enabled, whether or
            // not the drawer is visible.
            requestFocus();
            if (this.isDrawerVisible(Gravity.LEFT)) {
                onInterceptResult = super.onInterceptTouchEvent(ev);
            }

        }
        return onInterceptResult;
    }

    /**
     * Each size is kept but its mode is replaced with EXACTLY, so for example AT_MOST 1080 is
     * measured as EXACTLY 1080.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Force the measurement to EXACTLY the given sizes
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
    }
}
