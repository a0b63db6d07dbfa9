package com.adobe.dpspubs.inspire.utils;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Binding representing a constructor injection.
 */
public final class AssetUtils$$InjectAdapter extends Binding<AssetUtils>
        implements Provider<AssetUtils> {
  private Binding<Context> context;

  public AssetUtils$$InjectAdapter() {
    super("com.adobe.dpspubs.inspire.utils.AssetUtils", "members/com.adobe.dpspubs.inspire.utils.AssetUtils", true, AssetUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at runtime.
   */
  @Override public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", AssetUtils.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependencies for staticinjections.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Context is a constructor argument, so it is listed under get bindings, not members
    // injection.
    getBindings.add(context);
  }

  /**
   * Returns the fully provisioned instance satisfying this binding.
   */
  @Override public AssetUtils get() {
    // Built directly from the resolved Context; the class has no injected fields, so there is no
    // injectMembers step.
    AssetUtils result = new AssetUtils(context.get());
    return result;
  }
}
