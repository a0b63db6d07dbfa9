/*
 * Dagger binding that builds the singleton SettingsService from seven injected services. The
 * linker first calls attach, which looks up a binding for each dependency by its fully qualified
 * class-name key. getDependencies then reports those seven bindings so the graph can be checked,
 * and get builds the service from their current values. attach must run before getDependencies or
 * get, because until then every binding field is null.
 */
package com.adobe.dpspubs.inspire.configuration;

import com.adobe.dpspubs.inspire.utils.BackdoorUtils;
import com.adobe.dpspubs.inspire.utils.HttpUtils;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.PreferencesService;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SettingsService$$InjectAdapter extends Binding<SettingsService> implements Provider<SettingsService> {
  private Binding<LocalSettingsReader> localSettingsReader;
  private Binding<BackgroundExecutor> backgroundExecutor;
  private Binding<NetworkUtils> networkUtils;
  private Binding<BackdoorUtils> backdoorUtils;
  private Binding<ConfigurationService> configurationService;
  private Binding<HttpUtils> httpUtils;
  private Binding<PreferencesService> preferencesService;

  public SettingsService$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the @Singleton annotation on
    // SettingsService.
    super("com.adobe.dpspubs.inspire.configuration.SettingsService", "members/com.adobe.dpspubs.inspire.configuration.SettingsService", true, SettingsService.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key must match the dependency's class name exactly, or the linker cannot resolve it.
    localSettingsReader = (Binding<LocalSettingsReader>) linker.requestBinding("com.adobe.dpspubs.inspire.configuration.LocalSettingsReader", SettingsService.class, getClass().getClassLoader());
    backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", SettingsService.class, getClass().getClassLoader());
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.NetworkUtils", SettingsService.class, getClass().getClassLoader());
    backdoorUtils = (Binding<BackdoorUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.BackdoorUtils", SettingsService.class, getClass().getClassLoader());
    configurationService = (Binding<ConfigurationService>) linker.requestBinding("com.adobe.dpspubs.inspire.configuration.ConfigurationService", SettingsService.class, getClass().getClassLoader());
    httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.HttpUtils", SettingsService.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.PreferencesService", SettingsService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only constructor dependencies are added; injectMembersBindings stays empty because
    // SettingsService has no injected fields.
    getBindings.add(localSettingsReader);
    getBindings.add(backgroundExecutor);
    getBindings.add(networkUtils);
    getBindings.add(backdoorUtils);
    getBindings.add(configurationService);
    getBindings.add(httpUtils);
    getBindings.add(preferencesService);
  }

  @Override
  public SettingsService get() {
    // Arguments follow the SettingsService constructor's parameter order. Building the service
    // also registers its network-change handler and schedules an endpoint refresh on the
    // background executor.
    SettingsService result = new SettingsService(localSettingsReader.get(), backgroundExecutor.get(), networkUtils.get(), backdoorUtils.get(), configurationService.get(), httpUtils.get(), preferencesService.get());
    return result;
  }
}
