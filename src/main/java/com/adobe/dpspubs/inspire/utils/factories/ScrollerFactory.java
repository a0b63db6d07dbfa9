/*
 * Injectable singleton that wraps OverScroller construction, so callers obtain scrollers through
 * an injected dependency.
 */
package com.adobe.dpspubs.inspire.utils.factories;

import android.content.Context;
import android.widget.OverScroller;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for OverScroller
 *
 */
@Singleton
public class ScrollerFactory
{
    @Inject
    public ScrollerFactory()
    {
    }

    /**
     * Each call returns a new scroller bound to the given context.
     */
    public OverScroller createOverScroller(Context context)
    {
        return new OverScroller(context);
    }
}
