/*
 * Fills the static PersistenceManager of CollectionElement, which its getDao needs to create the
 * DAO. attach resolves the binding by key and inject writes its value into the static field, so
 * attach must run before inject.
 */
package com.adobe.dpspubs.inspire.model.joins;

import com.adobe.dpspubs.inspire.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class CollectionElement$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.dpspubs.inspire.persistence.PersistenceManager", CollectionElement.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    CollectionElement._persistenceManager = _persistenceManager.get();
  }
}
