/*
 * Fills the static SignalFactory field of CollectionChunks: attach resolves its binding and inject
 * assigns the instance, so the field stays null until inject runs after attach.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class CollectionChunks$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.signal.SignalFactory", CollectionChunks.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    CollectionChunks._signalFactory = _signalFactory.get();
  }
}
