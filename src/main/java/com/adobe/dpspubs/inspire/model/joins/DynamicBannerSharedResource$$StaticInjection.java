/*
 * Fills the static PersistenceManager of DynamicBannerSharedResource, which its getDao needs to
 * create the DAO. attach resolves the binding by key and inject stores its value, so attach must
 * come first.
 */
package com.adobe.dpspubs.inspire.model.joins;

import com.adobe.dpspubs.inspire.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class DynamicBannerSharedResource$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.dpspubs.inspire.persistence.PersistenceManager", DynamicBannerSharedResource.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    DynamicBannerSharedResource._persistenceManager = _persistenceManager.get();
  }
}
