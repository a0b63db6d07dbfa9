package com.adobe.dpspubs.inspire.content.overlays.binding;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger injection adapter for BindingsFactory. The binding is registered as a singleton (see "true" below).
 */
public final class BindingsFactory$$InjectAdapter extends Binding<BindingsFactory> implements Provider<BindingsFactory> {
    public BindingsFactory$$InjectAdapter() {
        // The members key matches the provide key with a "members/" prefix; there are no injected
        // fields to set here.
        super("com.adobe.dpspubs.inspire.content.overlays.binding.BindingsFactory", "members/com.adobe.dpspubs.inspire.content.overlays.binding.BindingsFactory", true, BindingsFactory.class);
    }

    @Override public BindingsFactory get() {
        // The constructor takes no arguments, so no dependencies are linked.
        BindingsFactory result = new BindingsFactory();
        return result;
    }
}
