/*
 * Supplies SignalFactory to the Dagger object graph through its no-argument constructor.
 */
package com.adobe.dpspubs.inspire.signal;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * <p>
 * Dagger binding that provides SignalFactory instances.
 * </p>
 */
public final class SignalFactory$$InjectAdapter extends Binding<SignalFactory>
        implements Provider<SignalFactory> {

    public SignalFactory$$InjectAdapter() {
        // The true flag marks the binding as a singleton, so the graph reuses one factory.
        super("com.adobe.dpspubs.inspire.signal.SignalFactory", "members/com.adobe.dpspubs.inspire.signal.SignalFactory", true, SignalFactory.class);
    }

    @Override
    public SignalFactory get() {
        SignalFactory result = new SignalFactory();
        return result;
    }
}
