package com.adobe.dpspubs.inspire.analytics;

import com.adobe.dpspubs.inspire.analytics.metrics.ReferralMetrics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * {@link Binding} for {@link SearchEvents}.
 */
public final class SearchEvents$$InjectAdapter extends Binding<SearchEvents>
    implements MembersInjector<SearchEvents>, Provider<SearchEvents> {
  private Binding<ReferralMetrics> _referralMetrics;
  private Binding<AnalyticsTracker> _tracker;

  public SearchEvents$$InjectAdapter() {
    // true marks the singleton binding, matching @Singleton on SearchEvents.
    super("com.adobe.dpspubs.inspire.analytics.SearchEvents", "members/com.adobe.dpspubs.inspire.analytics.SearchEvents", true, SearchEvents.class);
  }

  /**
   * Requests the bindings of the injected members from the linker, by key, requesting class
   * and class loader, and keeps them in instance fields.
   */
  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified class names and must change with any rename of the dependency
    // classes.
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.AnalyticsTracker", SearchEvents.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.metrics.ReferralMetrics", SearchEvents.class, getClass().getClassLoader());
  }

  /**
   * Add direct dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are members-injection dependencies, since the SearchEvents constructor takes no
    // arguments.
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_referralMetrics);
  }

  /**
   * Returns a new instance with its members injected.
   */
  @Override
  public SearchEvents get() {
    // Fields stay null until injectMembers runs just below.
    SearchEvents result = new SearchEvents();
    injectMembers(result);
    return result;
  }

  /**
   * Inject dependencies into the fields of {@code object} requested as members.
   */
  @Override
  public void injectMembers(SearchEvents object) {
    object._tracker = _tracker.get();
    object._referralMetrics = _referralMetrics.get();
  }

}
