package com.adobe.dpspubs.inspire.analytics;

import com.adobe.dpspubs.inspire.analytics.metrics.ReferralMetrics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * {@link Binding} for {@link CollectionEvents}.
 */
public final class CollectionEvents$$InjectAdapter extends Binding<CollectionEvents>
    implements MembersInjector<CollectionEvents>, Provider<CollectionEvents> {
  private Binding<ReferralMetrics> _referralMetrics;
  private Binding<SearchEvents> _searchEvents;
  private Binding<AnalyticsTracker> _tracker;

  public CollectionEvents$$InjectAdapter() {
    // true marks the singleton binding, matching @Singleton on CollectionEvents.
    super("com.adobe.dpspubs.inspire.analytics.CollectionEvents", "members/com.adobe.dpspubs.inspire.analytics.CollectionEvents", true, CollectionEvents.class);
  }

  /**
   * Requests the bindings of the injected members from the linker, by key, requesting class
   * and class loader, and keeps them in instance fields.
   */
  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified class names and must follow any rename of the dependency classes.
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.AnalyticsTracker", CollectionEvents.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.metrics.ReferralMetrics", CollectionEvents.class, getClass().getClassLoader());
    // CollectionEvents depends on SearchEvents; SearchEvents does not depend back on it, so the
    // graph has no cycle here.
    _searchEvents = (Binding<SearchEvents>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.SearchEvents", CollectionEvents.class, getClass().getClassLoader());
  }

  /**
   * Add direct dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only members-injection dependencies are listed, because the constructor takes no arguments.
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_referralMetrics);
    injectMembersBindings.add(_searchEvents);
  }

  /**
   * Returns a new instance with its members injected.
   */
  @Override
  public CollectionEvents get() {
    // Fields are null until injectMembers runs just below.
    CollectionEvents result = new CollectionEvents();
    injectMembers(result);
    return result;
  }

  /**
   * Inject dependencies into the fields of {@code object} requested as members.
   */
  @Override
  public void injectMembers(CollectionEvents object) {
    object._tracker = _tracker.get();
    object._referralMetrics = _referralMetrics.get();
    object._searchEvents = _searchEvents.get();
  }

}
