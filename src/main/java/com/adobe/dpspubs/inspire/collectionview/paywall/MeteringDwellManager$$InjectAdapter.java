/*
 * Fills the eight injected fields of MeteringDwellManager through a Dagger members binding.
 * attach() asks the linker for one binding per dependency, keyed by its fully qualified class
 * name; getDependencies() reports all eight as members-injection dependencies; and injectMembers()
 * copies each resolved instance into the manager's package-private field. A new @Inject field on
 * the manager needs a matching entry in all three methods.
 */
package com.adobe.dpspubs.inspire.collectionview.paywall;

import com.adobe.dpspubs.inspire.analytics.ArticleEvents;
import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.FontUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding from {@code com.adobe.dpspubs.inspire.collectionview.paywall.MeteringDwellManager} to its members.
 */
public final class MeteringDwellManager$$InjectAdapter extends Binding<MeteringDwellManager> implements MembersInjector<MeteringDwellManager> {
  /**
   * Each field holds the linked binding for one dependency, not the dependency itself; the value
   * is only fetched through get() in injectMembers().
   */
  private Binding<BackgroundExecutor> _executor;
  private Binding<EntitlementService> _entitlementService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<ArticleEvents> _articleEvents;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<FontUtils> _fontUtils;

  public MeteringDwellManager$$InjectAdapter() {
    // Passes no provide key and a members-prefixed key, so this binding only injects an existing
    // instance; false marks it as not a singleton, and the class is given as the requirer.
    super(null, "members/com.adobe.dpspubs.inspire.collectionview.paywall.MeteringDwellManager", false, MeteringDwellManager.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each request uses the dependency type's name as its key and this adapter's class loader; the
    // casts are unchecked, so a mismatched key shows up as a ClassCastException in
    // injectMembers().
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", MeteringDwellManager.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dpspubs.inspire.entitlement.EntitlementService", MeteringDwellManager.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.DeviceUtils", MeteringDwellManager.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dpspubs.inspire.configuration.SettingsService", MeteringDwellManager.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils", MeteringDwellManager.class, getClass().getClassLoader());
    _articleEvents = (Binding<ArticleEvents>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.ArticleEvents", MeteringDwellManager.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.adobe.dpspubs.inspire.chrome.ChromeCustomization", MeteringDwellManager.class, getClass().getClassLoader());
    _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.FontUtils", MeteringDwellManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the members set is filled, because the manager receives these through fields rather
    // than constructor parameters, and getBindings is left untouched.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_articleEvents);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_fontUtils);
  }

  @Override
  public void injectMembers(MeteringDwellManager object) {
    // Requires attach() to have run first, since each binding field stays null until then and
    // get() would throw NullPointerException.
    object._executor = _executor.get();
    object._entitlementService = _entitlementService.get();
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._threadUtils = _threadUtils.get();
    object._articleEvents = _articleEvents.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._fontUtils = _fontUtils.get();
  }
}
