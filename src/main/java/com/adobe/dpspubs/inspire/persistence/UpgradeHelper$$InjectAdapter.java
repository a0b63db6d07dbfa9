/*
 * Dagger binding that creates UpgradeHelper objects and injects seven services into their fields:
 * a preferences factory, the entitlement service, file utilities, a background executor, storage
 * utilities, the settings service and analytics app events. attach resolves each dependency by key
 * through the Linker, and getDependencies reports them to Dagger. get constructs the helper with
 * its no-argument constructor and then delegates to injectMembers, which copies one instance from
 * each binding into the matching field. attach has to run before get or injectMembers, because the
 * binding fields stay null until then.
 */
package com.adobe.dpspubs.inspire.persistence;

import com.adobe.dpspubs.inspire.analytics.AnalyticsAppEvents;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.utils.FileUtils;
import com.adobe.dpspubs.inspire.utils.SharedPreferencesFactory;
import com.adobe.dpspubs.inspire.utils.StorageUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code
 * com.adobe.dpspubs.inspire.persistence.UpgradeHelper}.
 */
public final class UpgradeHelper$$InjectAdapter extends Binding<UpgradeHelper> implements MembersInjector<UpgradeHelper>, Provider<UpgradeHelper> {
  /**
   * These bindings are resolved in attach, one per injected field of UpgradeHelper, and each is
   * read only through get() in injectMembers.
   */
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<FileUtils> _fileUtils;
  private Binding<BackgroundExecutor> _backgroundExecutor;
  private Binding<StorageUtils> _storageUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<AnalyticsAppEvents> _appEvents;

  public UpgradeHelper$$InjectAdapter() {
    // The plain key serves providing and the members/ key serves injecting into an existing
    // instance; true marks the binding as singleton-scoped.
    super("com.adobe.dpspubs.inspire.persistence.UpgradeHelper", "members/com.adobe.dpspubs.inspire.persistence.UpgradeHelper", true, UpgradeHelper.class);
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request names the dependency by its fully qualified class name, records UpgradeHelper
    // as the requester and uses this adapter's class loader to find the binding.
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.SharedPreferencesFactory", UpgradeHelper.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dpspubs.inspire.entitlement.EntitlementService", UpgradeHelper.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.FileUtils", UpgradeHelper.class, getClass().getClassLoader());
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", UpgradeHelper.class, getClass().getClassLoader());
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.StorageUtils", UpgradeHelper.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dpspubs.inspire.configuration.SettingsService", UpgradeHelper.class, getClass().getClassLoader());
    _appEvents = (Binding<AnalyticsAppEvents>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.AnalyticsAppEvents", UpgradeHelper.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven go into the members-injection set, not getBindings, because UpgradeHelper receives
    // them through fields rather than constructor arguments; getBindings gets nothing from this
    // adapter.
    injectMembersBindings.add(_sharedPreferencesFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_backgroundExecutor);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_appEvents);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public UpgradeHelper get() {
    UpgradeHelper result = new UpgradeHelper();
    // Injection follows construction, so these services are absent while UpgradeHelper's
    // constructor runs.
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void injectMembers(UpgradeHelper object) {
    // Fields are filled in declaration order, and a binding that fails in get() leaves the later
    // fields unassigned.
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    object._entitlementService = _entitlementService.get();
    object._fileUtils = _fileUtils.get();
    object._backgroundExecutor = _backgroundExecutor.get();
    object._storageUtils = _storageUtils.get();
    object._settingsService = _settingsService.get();
    object._appEvents = _appEvents.get();
  }

}
