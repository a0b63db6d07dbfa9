package com.adobe.dpspubs.inspire.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * {@link Binding} for {@link OverlayTracker}.
 */
public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker>
    implements MembersInjector<OverlayTracker> {
  private Binding<AnalyticsTracker> _tracker;

  public OverlayTracker$$InjectAdapter() {
    // A null provider key and false mean this binding supplies members only; OverlayTracker
    // instances are created with new, not by the graph.
    super(null, "members/com.adobe.dpspubs.inspire.analytics.OverlayTracker", false, OverlayTracker.class);
  }

  /**
   * Requests the bindings of the injected members from the linker, by key, requesting class
   * and class loader, and keeps them in instance fields.
   */
  @Override
  public void attach(Linker linker) {
    // The key string must match the fully qualified name of AnalyticsTracker.
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.AnalyticsTracker", OverlayTracker.class, getClass().getClassLoader());
  }

  /**
   * Add direct dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_tracker);
  }

  /**
   * Inject dependencies into the fields of {@code object} requested as members.
   */
  @Override
  public void injectMembers(OverlayTracker object) {
    // Called from the OverlayTracker constructor through the graph's inject, before its own fields
    // are assigned.
    object._tracker = _tracker.get();
  }

}
