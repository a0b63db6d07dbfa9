/*
 * Fills SignalingArrayList's static SignalFactory field from the Dagger graph; attach must run
 * before inject.
 */
package com.adobe.dpspubs.inspire.signal.collection;

import com.adobe.dpspubs.inspire.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * <p>
 * Injects the static parts of SignalingArrayList.
 * </p>
 *
 */
public final class SignalingArrayList$$StaticInjection extends StaticInjection {

    private Binding<SignalFactory> _signalFactory;

    @Override public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>)linker.requestBinding(
                "com.adobe.dpspubs.inspire.signal.SignalFactory", SignalingArrayList.class, getClass().getClassLoader());
    }

    @Override public void inject() {
        // This has to happen before any list is built, because each list's field initializers call
        // createSignal on this field.
        SignalingArrayList._signalFactory = _signalFactory.get();
    }
}
