/*
 * Assigns UnversionedReference's static PersistenceManager, which getDao needs to create its DAO.
 * attach must run before inject, and inject must run before the first getDao call, or getDao
 * dereferences a null manager.
 */
package com.adobe.dpspubs.inspire.model.joins;

import com.adobe.dpspubs.inspire.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class UnversionedReference$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.dpspubs.inspire.persistence.PersistenceManager", UnversionedReference.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    UnversionedReference._persistenceManager = _persistenceManager.get();
  }

}
