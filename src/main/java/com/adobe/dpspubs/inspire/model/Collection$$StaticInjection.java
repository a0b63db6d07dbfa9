/*
 * Fills Collection's static PersistenceManager field: attach resolves the binding from the linker
 * and inject copies its instance into the field, so attach has to be called before inject.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Collection$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.dpspubs.inspire.persistence.PersistenceManager", Collection.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    Collection._persistenceManager = _persistenceManager.get();
  }
}
