package com.adobe.dpspubs.inspire.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Binding representing a constructor injection.
 */
public final class BackdoorUtils$$InjectAdapter extends Binding<BackdoorUtils>
        implements Provider<BackdoorUtils> {

  public BackdoorUtils$$InjectAdapter() {
    super("com.adobe.dpspubs.inspire.utils.BackdoorUtils", "members/com.adobe.dpspubs.inspire.utils.BackdoorUtils", true, BackdoorUtils.class);
  }

  /**
   * Returns the fully provisioned instance satisfying this binding.
   */
  @Override public BackdoorUtils get() {
    // No dependencies, so the adapter just calls the constructor.
    BackdoorUtils result = new BackdoorUtils();
    return result;
  }
}
