/*
 * Builds and fills AnalyticsAppEvents instances for the Dagger 1 object graph. The linker first
 * calls attach, which looks up the three dependency bindings by their fully qualified type keys.
 * getDependencies then reports those bindings as member-injection needs. get constructs an
 * instance and hands it to injectMembers, which copies each binding's value into the matching
 * field. attach must run before get or injectMembers, because until then the three binding fields
 * are null.
 */
package com.adobe.dpspubs.inspire.analytics;

import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.utils.ActivityLifecycleService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AnalyticsAppEvents$$InjectAdapter extends Binding<AnalyticsAppEvents>
    implements MembersInjector<AnalyticsAppEvents>, Provider<AnalyticsAppEvents> {
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<AnalyticsTracker> _tracker;
  private Binding<SettingsService> _settingsService;

  public AnalyticsAppEvents$$InjectAdapter() {
    // The true flag marks the binding as a singleton, so the graph keeps one AnalyticsAppEvents.
    super("com.adobe.dpspubs.inspire.analytics.AnalyticsAppEvents", "members/com.adobe.dpspubs.inspire.analytics.AnalyticsAppEvents", true, AnalyticsAppEvents.class);
  }

  @Override
  public void attach(Linker linker) {
    // AnalyticsAppEvents.class is passed as the requester, and the adapter's own class loader is
    // used to resolve the key.
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.ActivityLifecycleService", AnalyticsAppEvents.class, getClass().getClassLoader());
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.AnalyticsTracker", AnalyticsAppEvents.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dpspubs.inspire.configuration.SettingsService", AnalyticsAppEvents.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into the members set, not the get set, because the constructor takes no
    // arguments and the values are only needed for field assignment.
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_settingsService);
  }

  @Override
  public AnalyticsAppEvents get() {
    // The constructor already asks the application graph to inject this instance, and
    // injectMembers then assigns the same three fields again.
    AnalyticsAppEvents result = new AnalyticsAppEvents();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsAppEvents object) {
    // These fields are package-private, which lets this adapter assign them directly. Making them
    // private would break these lines.
    object._activityLifecycleService = _activityLifecycleService.get();
    object._tracker = _tracker.get();
    object._settingsService = _settingsService.get();
  }
}
