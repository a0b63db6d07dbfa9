/*
 * Fills DynamicBanner's static PersistenceManager: attach requests its binding from the linker,
 * and inject stores the resolved value in the static field.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * This object handles static injection for com.adobe.dpspubs.inspire.model.DynamicBanner.
 */
public final class DynamicBanner$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;
    
  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.dpspubs.inspire.persistence.PersistenceManager", DynamicBanner.class, getClass().getClassLoader());
  }
    
  @Override public void inject() {
    // DynamicBanner.getDao needs this value before it can create the DAO.
    DynamicBanner._persistenceManager = _persistenceManager.get();
  }
}
