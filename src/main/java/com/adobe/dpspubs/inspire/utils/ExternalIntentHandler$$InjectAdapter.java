/*
 * Supplies ExternalIntentHandler instances to the Dagger object graph. The linker first calls
 * attach to look up the AnalyticsTracker and FileUtils bindings by key. getDependencies then
 * reports both as member-injection dependencies. get builds a handler with its no-argument
 * constructor and fills both fields through injectMembers, which reads each binding's current
 * value. attach must run before get or injectMembers, because the two binding fields start out
 * null.
 */
package com.adobe.dpspubs.inspire.utils;

import com.adobe.dpspubs.inspire.analytics.AnalyticsTracker;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding wrapper for {@link ExternalIntentHandler}. This is necessary because Dagger requires some boilerplate for
 * dependency injection.
 */
public final class ExternalIntentHandler$$InjectAdapter
  extends Binding<ExternalIntentHandler>
  implements Provider<ExternalIntentHandler>, MembersInjector<ExternalIntentHandler> {
  private Binding<AnalyticsTracker> _tracker;
  private Binding<FileUtils> _fileUtils;

  public ExternalIntentHandler$$InjectAdapter() {
    // The first key serves provide requests and the members/ key serves member injection; true
    // marks the binding as a singleton, matching @Singleton on the handler.
    super("com.adobe.dpspubs.inspire.utils.ExternalIntentHandler", "members/com.adobe.dpspubs.inspire.utils.ExternalIntentHandler", true, ExternalIntentHandler.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // The handler class is passed as the requester so that a missing binding can be traced back to
    // it.
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.AnalyticsTracker", ExternalIntentHandler.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.FileUtils", ExternalIntentHandler.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go into the member-injection set, not getBindings, because the handler receives them
    // through fields rather than constructor arguments.
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_fileUtils);
  }

  @Override
  public ExternalIntentHandler get() {
    ExternalIntentHandler result = new ExternalIntentHandler();
    // The handler's constructor already injects itself from the application graph, so these fields
    // are assigned a second time here.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ExternalIntentHandler object) {
    object._tracker = _tracker.get();
    object._fileUtils = _fileUtils.get();
  }
}
