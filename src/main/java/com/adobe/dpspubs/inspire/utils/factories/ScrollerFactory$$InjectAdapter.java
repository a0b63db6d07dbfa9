/*
 * Dagger binding that supplies ScrollerFactory instances. The class has no constructor parameters
 * and no injected fields, so it needs no attach step and no dependency set, and get simply
 * constructs the object.
 */
package com.adobe.dpspubs.inspire.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link ScrollerFactory}
 */
public final class ScrollerFactory$$InjectAdapter extends Binding<ScrollerFactory>
    implements Provider<ScrollerFactory>
{
    public ScrollerFactory$$InjectAdapter()
    {
        super("com.adobe.dpspubs.inspire.utils.factories.ScrollerFactory",
                "members/com.adobe.dpspubs.inspire.utils.factories.ScrollerFactory", true, ScrollerFactory.class);
    }

    @Override public ScrollerFactory get()
    {
        ScrollerFactory result = new ScrollerFactory();

        return result;
    }
}
