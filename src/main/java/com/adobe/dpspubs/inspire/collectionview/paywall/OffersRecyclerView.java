/*
 * Shows the paywall offers as a vertical list by giving this DpsRecyclerView a default
 * LinearLayoutManager when it is inflated from layout XML.
 */
package com.adobe.dpspubs.inspire.collectionview.paywall;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

import com.adobe.dpspubs.inspire.collectionview.view.DpsRecyclerView;

public class OffersRecyclerView extends DpsRecyclerView {

    public OffersRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setLayoutManager(new LinearLayoutManager(context));
    }
}
