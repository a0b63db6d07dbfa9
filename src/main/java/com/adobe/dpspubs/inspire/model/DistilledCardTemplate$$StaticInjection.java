/*
 * Fills DistilledCardTemplate's static SignalFactory from the object graph. attach resolves the
 * SignalFactory binding through the linker, and inject, which needs attach to have run first,
 * stores the resolved value in the class's static field.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * This object handles static injection for com.adobe.dpspubs.inspire.model.DistilledCardTemplate.
 */
public final class DistilledCardTemplate$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;
    
  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.signal.SignalFactory", DistilledCardTemplate.class, getClass().getClassLoader());
  }
    
  @Override public void inject() {
    // Assigning this static field is what lets the template constructor create its signal.
    DistilledCardTemplate._signalFactory = _signalFactory.get();
  }
}
