/*
 * Fills SignalingHashMap's static SignalFactory field from the Dagger graph; attach must run
 * before inject.
 */
package com.adobe.dpspubs.inspire.signal.collection;

import com.adobe.dpspubs.inspire.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * <p>
 * Injects the static parts of SignalingHashMap.
 * </p>
 *
 */
public final class SignalingHashMap$$StaticInjection extends StaticInjection {

    private Binding<SignalFactory> _signalFactory;

    @Override public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>)linker.requestBinding(
                "com.adobe.dpspubs.inspire.signal.SignalFactory", SignalingHashMap.class, getClass().getClassLoader());
    }

    @Override public void inject() {
        // This has to happen before any map is built, because each map's field initializers call
        // createSignal on this field.
        SignalingHashMap._signalFactory = _signalFactory.get();
    }
}
