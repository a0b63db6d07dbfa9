/*
 * Dagger binding that builds RegistrationIntentService and injects its SettingsService and
 * PushService fields. attach resolves both bindings. get constructs the service with its
 * no-argument constructor and then calls injectMembers to assign both fields. The PushService
 * binding is marked singleton, so this service receives the shared PushService instance.
 */
package com.adobe.dpspubs.inspire.push;

import com.adobe.dpspubs.inspire.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection boilerplate for the Dagger framework
 */
public final class RegistrationIntentService$$InjectAdapter extends Binding<RegistrationIntentService> implements MembersInjector<RegistrationIntentService>, Provider<RegistrationIntentService> {
  private Binding<SettingsService> _settingsService;
  private Binding<PushService> _pushService;

  public RegistrationIntentService$$InjectAdapter() {
    // False marks this binding as not a singleton, so each call to get returns a new service
    // instance.
    super("com.adobe.dpspubs.inspire.push.RegistrationIntentService", "members/com.adobe.dpspubs.inspire.push.RegistrationIntentService", false, RegistrationIntentService.class);
  }

  @Override
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dpspubs.inspire.configuration.SettingsService", RegistrationIntentService.class, getClass().getClassLoader());
    _pushService = (Binding<PushService>) linker.requestBinding("com.adobe.dpspubs.inspire.push.PushService", RegistrationIntentService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both dependencies are member injections, because the constructor takes no injected
    // arguments.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_pushService);
  }

  @Override
  public RegistrationIntentService get() {
    RegistrationIntentService result = new RegistrationIntentService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(RegistrationIntentService object) {
    object._settingsService = _settingsService.get();
    object._pushService = _pushService.get();
  }
}
