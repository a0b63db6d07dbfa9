/*
 * Lets Dagger build PreferencesService. attach() resolves the SharedPreferencesFactory binding,
 * getDependencies() reports it as a dependency, and get() passes its instance to the constructor.
 */
package com.adobe.dpspubs.inspire.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreferencesService$$InjectAdapter extends Binding<PreferencesService> implements Provider<PreferencesService> {
  private Binding<SharedPreferencesFactory> sharedPreferencesFactory;

  public PreferencesService$$InjectAdapter() {
    // True marks the binding singleton, matching @Singleton on PreferencesService, so Dagger hands
    // out one shared instance.
    super("com.adobe.dpspubs.inspire.utils.PreferencesService", "members/com.adobe.dpspubs.inspire.utils.PreferencesService", true, com.adobe.dpspubs.inspire.utils.PreferencesService.class);
  }

  @Override
  public void attach(Linker linker) {
    sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.SharedPreferencesFactory", com.adobe.dpspubs.inspire.utils.PreferencesService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(sharedPreferencesFactory);
  }

  @Override
  public com.adobe.dpspubs.inspire.utils.PreferencesService get() {
    // Needs attach() to have run first; until then the factory binding is null.
    com.adobe.dpspubs.inspire.utils.PreferencesService result = new com.adobe.dpspubs.inspire.utils.PreferencesService(sharedPreferencesFactory.get());
    return result;
  }
}
