/*
 * Fills LayoutCardTemplate's static PersistenceManager field. attach asks the linker for the
 * PersistenceManager binding, and inject then stores its value in the static field. Both must run
 * before any LayoutCardTemplate.getDao call.
 */
package com.adobe.dpspubs.inspire.model.joins;

import com.adobe.dpspubs.inspire.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Injects the @Inject annotated static members of com.adobe.dpspubs.inspire.model.joins.LayoutCardTemplate.
 */
public final class LayoutCardTemplate$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.dpspubs.inspire.persistence.PersistenceManager", LayoutCardTemplate.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    // The value lands in a static field, so every LayoutCardTemplate shares this one manager.
    LayoutCardTemplate._persistenceManager = _persistenceManager.get();
  }
}
