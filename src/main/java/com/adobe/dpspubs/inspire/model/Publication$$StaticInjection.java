/*
 * Sets Publication's static PersistenceManager from the graph. attach resolves the binding and
 * inject writes the field; Publication.getDao reads that field, so this must run before the first
 * getDao call.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Publication$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.dpspubs.inspire.persistence.PersistenceManager", Publication.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // One assignment serves every Publication, because the field is static.
    Publication._persistenceManager = _persistenceManager.get();
  }

}
