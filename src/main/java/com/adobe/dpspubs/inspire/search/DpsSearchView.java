/*
 * A SearchView that turns down downward focus requests that arrive with no previously focused
 * rectangle, and handles all other requests normally.
 */
package com.adobe.dpspubs.inspire.search;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.SearchView;

/**
 * This class customizes SearchView with some of our DPS customizations.
 */
public class DpsSearchView extends SearchView {

    public DpsSearchView(Context context) {
        super(context);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // Returning false reports that focus was not taken.
        if (FOCUS_DOWN == direction && previouslyFocusedRect == null) {
            return false;
        } else {
            return super.requestFocus(direction, previouslyFocusedRect);
        }
    }
}
