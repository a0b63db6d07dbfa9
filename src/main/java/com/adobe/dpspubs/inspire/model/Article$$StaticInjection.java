/*
 * Fills Article's static _persistenceManager field. attach looks up the PersistenceManager binding
 * through the Linker, and inject, which must come after attach, copies its value into the static
 * field that Article.getDao relies on.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Article$$StaticInjection extends StaticInjection
{
  private Binding<PersistenceManager> _persistenceManager;
  
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker)
  {
   _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.dpspubs.inspire.persistence.PersistenceManager", Article.class, getClass().getClassLoader());
  }

  @Override
  public void inject()
  {
    Article._persistenceManager = _persistenceManager.get();
  }

}
