/*
 * Fills CardTemplate's static PersistenceManager: attach resolves the binding and inject assigns
 * it. inject has to run before CardTemplate.getDao, which calls createDao on that field.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class CardTemplate$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.dpspubs.inspire.persistence.PersistenceManager", CardTemplate.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    CardTemplate._persistenceManager = _persistenceManager.get();
  }
}
