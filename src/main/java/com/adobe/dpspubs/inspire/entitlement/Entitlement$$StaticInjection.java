/*
 * Fills Entitlement's static _persistenceManager from the object graph: attach looks up the
 * PersistenceManager binding, and inject then stores its instance. Entitlement.getDao needs this
 * to have run before its first call.
 */
package com.adobe.dpspubs.inspire.entitlement;

import com.adobe.dpspubs.inspire.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

@SuppressWarnings("all")
public final class Entitlement$$StaticInjection extends StaticInjection
{
  private Binding<PersistenceManager> _persistenceManager;

  @Override 
  public void attach(Linker linker)
  {
	    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.dpspubs.inspire.persistence.PersistenceManager", Entitlement.class, getClass().getClassLoader());
  }
  
  @Override 
  public void inject()
  {
    Entitlement._persistenceManager = _persistenceManager.get();
  }
}
