/*
 * Dependency-injection binding that builds PeekabooManager through its constructor. attach
 * resolves the bindings for Context and PreferencesService through the linker, getDependencies
 * reports those two bindings, and get constructs the manager from their current values. attach
 * must run before get, or the binding fields are still null.
 */
package com.adobe.dpspubs.inspire.placeholder.peekaboo;

import android.content.Context;

import com.adobe.dpspubs.inspire.utils.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PeekabooManager$$InjectAdapter extends Binding<PeekabooManager> implements Provider<PeekabooManager> {
  private Binding<Context> context;
  private Binding<PreferencesService> preferencesService;

  public PeekabooManager$$InjectAdapter() {
    // The arguments are the provider key, the members-injection key, a true flag that marks the
    // binding as a singleton to match the class annotation, and the type that requires it.
    super("com.adobe.dpspubs.inspire.placeholder.peekaboo.PeekabooManager", "members/com.adobe.dpspubs.inspire.placeholder.peekaboo.PeekabooManager", true, PeekabooManager.class);
  }

  /**
   * Used internally to link bindings/provider together.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", PeekabooManager.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.PreferencesService", PeekabooManager.class, getClass().getClassLoader());
  }

  /**
   * Used internally to retrieve bindings for dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
    getBindings.add(preferencesService);
  }

  /**
   * Returns a fully injected instance of this binding.
   */
  @Override
  public PeekabooManager get() {
    // Every call constructs a new manager, so keeping a single instance depends on the injector's
    // singleton handling.
    PeekabooManager result = new PeekabooManager(context.get(), preferencesService.get());
    return result;
  }

}
