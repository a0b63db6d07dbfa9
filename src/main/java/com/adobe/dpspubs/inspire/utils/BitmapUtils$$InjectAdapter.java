package com.adobe.dpspubs.inspire.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Binding representing a constructor injection.
 */
public final class BitmapUtils$$InjectAdapter extends Binding<BitmapUtils>
        implements Provider<BitmapUtils> {

  public BitmapUtils$$InjectAdapter() {
    super("com.adobe.dpspubs.inspire.utils.BitmapUtils", "members/com.adobe.dpspubs.inspire.utils.BitmapUtils", true, BitmapUtils.class);
  }

  /**
   * Returns the fully provisioned instance satisfying this binding.
   */
  @Override public BitmapUtils get() {
    // No dependencies, so the adapter just calls the constructor.
    BitmapUtils result = new BitmapUtils();
    return result;
  }
}
