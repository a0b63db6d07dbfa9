/*
 * Dagger static injection that fills six static fields of PagedChunk, values shared by every chunk
 * in the process. attach resolves each dependency through the linker by its type-name key, and
 * inject copies each resolved value into the matching static field. inject therefore needs attach
 * to have run first, or it dereferences null bindings. Because the fields are static, a later
 * inject replaces the values for all existing chunks at once.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.persistence.PersistenceManager;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParser;
import com.adobe.dpspubs.inspire.utils.ExceptionUtils;
import com.adobe.dpspubs.inspire.utils.HttpUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class PagedChunk$$StaticInjection extends StaticInjection {
  private Binding<ExceptionUtils> _exceptionUtils;
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<SignalFactory> _signalFactory;
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    // Keys are unqualified type names; PagedChunk.class is named as the requester.
    _exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.ExceptionUtils", PagedChunk.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.HttpUtils", PagedChunk.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dpspubs.inspire.configuration.SettingsService", PagedChunk.class, getClass().getClassLoader());
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParser", PagedChunk.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.signal.SignalFactory", PagedChunk.class, getClass().getClassLoader());
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.dpspubs.inspire.persistence.PersistenceManager", PagedChunk.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // Assigned one by one, so if a get throws, the fields before it are already set and those
    // after keep their old values.
    PagedChunk._exceptionUtils = _exceptionUtils.get();
    PagedChunk._httpUtils = _httpUtils.get();
    PagedChunk._settingsService = _settingsService.get();
    PagedChunk._entityParser = _entityParser.get();
    PagedChunk._signalFactory = _signalFactory.get();
    PagedChunk._persistenceManager = _persistenceManager.get();
  }
}
