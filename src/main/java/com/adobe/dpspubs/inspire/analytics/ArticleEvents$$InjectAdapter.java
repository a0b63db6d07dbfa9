/*
 * Supplies ArticleEvents instances to a Dagger 1 object graph and fills in their injected fields.
 * attach resolves bindings by type key for the tracker, collection events, referral metrics,
 * search events and settings service. getDependencies reports those bindings for linking. get
 * constructs the object with its empty constructor, and injectMembers then assigns each field from
 * its binding. attach has to run first, or the binding fields are still null when get or
 * injectMembers dereference them.
 */
package com.adobe.dpspubs.inspire.analytics;

import com.adobe.dpspubs.inspire.analytics.metrics.ReferralMetrics;
import com.adobe.dpspubs.inspire.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ArticleEvents$$InjectAdapter extends Binding<ArticleEvents> implements MembersInjector<ArticleEvents>, Provider<ArticleEvents> {
  private Binding<AnalyticsTracker> _tracker;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<ReferralMetrics> _referralMetrics;
  private Binding<SearchEvents> _searchEvents;
  private Binding<SettingsService> _settingsService;

  public ArticleEvents$$InjectAdapter() {
    super("com.adobe.dpspubs.inspire.analytics.ArticleEvents", "members/com.adobe.dpspubs.inspire.analytics.ArticleEvents", true, ArticleEvents.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each request names ArticleEvents as the class that needs the binding and uses this adapter's
    // class loader to find the target type.
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.AnalyticsTracker", ArticleEvents.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.CollectionEvents", ArticleEvents.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.metrics.ReferralMetrics", ArticleEvents.class, getClass().getClassLoader());
    _searchEvents = (Binding<SearchEvents>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.SearchEvents", ArticleEvents.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dpspubs.inspire.configuration.SettingsService", ArticleEvents.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_referralMetrics);
    injectMembersBindings.add(_searchEvents);
    injectMembersBindings.add(_settingsService);
  }

  @Override
  public ArticleEvents get() {
    // The fields stay null between construction and injectMembers, so nothing in the empty
    // constructor can use them.
    ArticleEvents result = new ArticleEvents();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ArticleEvents object) {
    // Each get call returns whatever its binding provides; for AnalyticsTracker, whose binding is
    // a singleton, that is the one shared instance.
    object._tracker = _tracker.get();
    object._collectionEvents = _collectionEvents.get();
    object._referralMetrics = _referralMetrics.get();
    object._searchEvents = _searchEvents.get();
    object._settingsService = _settingsService.get();
  }
}
