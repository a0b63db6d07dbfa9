package com.adobe.dpspubs.inspire.preflightview;

import com.adobe.dpspubs.inspire.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A binding representing a static fields injector, used to inject a static fields of this class.
 */
public final class PreflightModel$$StaticInjection extends StaticInjection {
    /**
     * Binding for the static SignalFactory field of PreflightModel.
     */
    private Binding<SignalFactory> _signalFactory;

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.signal.SignalFactory", PreflightModel.class, getClass().getClassLoader());
    }

    /**
     * Injects any static fields annotated with @Inject
     */
    @Override
    public void inject() {
        // Must run before the first PreflightModel is built, because the constructor calls
        // _signalFactory.createSignal().
        PreflightModel._signalFactory = _signalFactory.get();
    }
}
