/*
 * Fills Layout's static _persistenceManager, which Layout.getDao needs to create its DAO; attach
 * must resolve the binding before inject reads it.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Layout$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.dpspubs.inspire.persistence.PersistenceManager", Layout.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // Writes a static field, so the value is shared by every Layout.
    Layout._persistenceManager = _persistenceManager.get();
  }
}
