package com.adobe.dpspubs.inspire.analytics;

import com.adobe.dpspubs.inspire.analytics.metrics.ReferralMetrics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * {@link Binding} for {@link BannerEvents}.
 */
public final class BannerEvents$$InjectAdapter extends Binding<BannerEvents>
    implements MembersInjector<BannerEvents>, Provider<BannerEvents> {
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<ReferralMetrics> _referralMetrics;
  private Binding<AnalyticsTracker> _tracker;

  public BannerEvents$$InjectAdapter() {
    // The first key is the provider key and the second the members key; true marks the binding as
    // a singleton, matching @Singleton on BannerEvents.
    super("com.adobe.dpspubs.inspire.analytics.BannerEvents", "members/com.adobe.dpspubs.inspire.analytics.BannerEvents", true, BannerEvents.class);
  }

  /**
   * Requests the bindings of the injected members from the linker, by key, requesting class
   * and class loader, and keeps them in instance fields.
   */
  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified class names, so renaming or moving a dependency class needs the
    // matching string changed here.
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.AnalyticsTracker", BannerEvents.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.CollectionEvents", BannerEvents.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.metrics.ReferralMetrics", BannerEvents.class, getClass().getClassLoader());
  }

  /**
   * Add direct dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are members-injection dependencies, since BannerEvents takes them through fields,
    // not through its constructor.
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_referralMetrics);
  }

  /**
   * Returns a new instance with its members injected.
   */
  @Override
  public BannerEvents get() {
    // The constructor takes no arguments, so every dependency arrives only through injectMembers;
    // fields stay null until it runs.
    BannerEvents result = new BannerEvents();
    injectMembers(result);
    return result;
  }

  /**
   * Inject dependencies into the fields of {@code object} requested as members.
   */
  @Override
  public void injectMembers(BannerEvents object) {
    // The order of assignment does not matter; each field is set independently from its binding.
    object._tracker = _tracker.get();
    object._collectionEvents = _collectionEvents.get();
    object._referralMetrics = _referralMetrics.get();
  }

}
