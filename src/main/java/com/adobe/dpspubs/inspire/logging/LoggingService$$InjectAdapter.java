/*
 * Dagger binding for LoggingService that creates the service and fills its five injected fields.
 * attach looks up a binding for each field type through the Linker, and getDependencies reports
 * them as members-injection dependencies. get constructs the service and passes it to
 * injectMembers, which copies each binding's instance into the matching field. attach must run
 * first, or the binding fields are still null when get or injectMembers reads them.
 */
package com.adobe.dpspubs.inspire.logging;

import com.adobe.dpspubs.inspire.analytics.AnalyticsTracker;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.HttpUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for the com.adobe.dpspubs.inspire.logging.LoggingService.  This
 * injectable was automatically generated from com.adobe.dpspubs.inspire.logging.LoggingService's {@code @Inject}-annotated
 * constructor, and can be overridden by creating an explicit binding.
 */
public final class LoggingService$$InjectAdapter extends Binding<LoggingService>
    implements MembersInjector<LoggingService>, Provider<LoggingService> {
  private Binding<SettingsService> _settingsService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<HttpUtils> _httpUtils;
  private Binding<AnalyticsTracker> _analyticsTracker;
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public LoggingService$$InjectAdapter() {
    // The true flag marks the binding as a singleton, which matches the Singleton annotation on
    // LoggingService. The same key then yields one shared instance.
    super("com.adobe.dpspubs.inspire.logging.LoggingService", "members/com.adobe.dpspubs.inspire.logging.LoggingService", true, LoggingService.class);
  }

  @Override
  public void attach(Linker linker) {
    // The requests are keyed by fully qualified type name and record LoggingService as the class
    // that needs them.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dpspubs.inspire.configuration.SettingsService", LoggingService.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.DeviceUtils", LoggingService.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.HttpUtils", LoggingService.class, getClass().getClassLoader());
    _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.AnalyticsTracker", LoggingService.class, getClass().getClassLoader());
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", LoggingService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency is a field, so getBindings stays empty and only injectMembersBindings is
    // filled.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_analyticsTracker);
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override
  public LoggingService get() {
    // The Inject-annotated constructor takes no arguments, so the fields are filled only after
    // construction.
    LoggingService result = new LoggingService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LoggingService object) {
    // Each field is assigned from its binding's get call at the time of injection.
    object._settingsService = _settingsService.get();
    object._deviceUtils = _deviceUtils.get();
    object._httpUtils = _httpUtils.get();
    object._analyticsTracker = _analyticsTracker.get();
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}
