/*
 * Dagger binding for the PushService singleton. attach resolves bindings for its five injected
 * dependencies, and getDependencies reports all of them as member dependencies. get builds a
 * PushService with its no-argument constructor, and injectMembers then assigns each field from its
 * binding. PushService's constructor also injects itself through the application graph and reads
 * _settingsService and _networkUtils at once, so those fields are set during construction and then
 * assigned again here.
 */
package com.adobe.dpspubs.inspire.push;

import com.adobe.dpspubs.inspire.analytics.AnalyticsTracker;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.utils.HttpUtils;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection boilerplate for the Dagger framework
 */
public final class PushService$$InjectAdapter extends Binding<PushService> implements MembersInjector<PushService>, Provider<PushService> {
  private Binding<SettingsService> _settingsService;
  private Binding<AnalyticsTracker> _analyticsTracker;
  private Binding<PreferencesService> _preferencesService;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<HttpUtils> _httpUtils;

  public PushService$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the @Singleton annotation, so one
    // instance is shared.
    super("com.adobe.dpspubs.inspire.push.PushService", "members/com.adobe.dpspubs.inspire.push.PushService", true, PushService.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is a fully qualified class name, and attach must run before get or injectMembers,
    // because both of those dereference these binding fields.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dpspubs.inspire.configuration.SettingsService", PushService.class, getClass().getClassLoader());
    _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.AnalyticsTracker", PushService.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.PreferencesService", PushService.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.NetworkUtils", PushService.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.HttpUtils", PushService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five bindings go into the members set and none into the get set, because construction
    // itself takes no injected arguments.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_analyticsTracker);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_httpUtils);
  }

  @Override
  public PushService get() {
    PushService result = new PushService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PushService object) {
    object._settingsService = _settingsService.get();
    object._analyticsTracker = _analyticsTracker.get();
    object._preferencesService = _preferencesService.get();
    object._networkUtils = _networkUtils.get();
    object._httpUtils = _httpUtils.get();
  }
}
