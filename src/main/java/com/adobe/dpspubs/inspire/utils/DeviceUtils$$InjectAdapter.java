/*
 * Dagger binding that creates DeviceUtils and fills its three injected fields. attach asks the
 * Linker for the Resources, SettingsService and PreferencesService bindings by key.
 * getDependencies reports them as member-injection dependencies. get constructs the object and
 * hands it to injectMembers. attach has to run before get or injectMembers, because the three
 * binding fields are null until then.
 */
package com.adobe.dpspubs.inspire.utils;

import android.content.res.Resources;

import com.adobe.dpspubs.inspire.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {dagger.internal.Binding Binding} implementation
 * for {@code com.adobe.dpspubs.inspire.utils.DeviceUtils}.
 */
public final class DeviceUtils$$InjectAdapter extends Binding<DeviceUtils> implements MembersInjector<DeviceUtils>, Provider<DeviceUtils> {
  private Binding<Resources> _resources;
  private Binding<SettingsService> _settingsService;
  private Binding<PreferencesService> _preferencesService;

  public DeviceUtils$$InjectAdapter() {
    // Passes the provide key, the members key, true so that the binding is a singleton, and the
    // class that requires it.
    super("com.adobe.dpspubs.inspire.utils.DeviceUtils", "members/com.adobe.dpspubs.inspire.utils.DeviceUtils", true, DeviceUtils.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", DeviceUtils.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dpspubs.inspire.configuration.SettingsService", DeviceUtils.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.PreferencesService", DeviceUtils.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_resources);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_preferencesService);
  }

  @Override
  public DeviceUtils get() {
    DeviceUtils result = new DeviceUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DeviceUtils object) {
    // Assigns straight into DeviceUtils's package-private fields, which is why the adapter sits in
    // the same package.
    object._resources = _resources.get();
    object._settingsService = _settingsService.get();
    object._preferencesService = _preferencesService.get();
  }
}
