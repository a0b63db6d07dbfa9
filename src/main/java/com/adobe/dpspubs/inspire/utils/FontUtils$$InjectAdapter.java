package com.adobe.dpspubs.inspire.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding wrapper for {@link FontUtils}. This is necessary because Dagger requires some boilerplate for
 * dependency injection.
 */
public final class FontUtils$$InjectAdapter
  extends Binding<FontUtils>
  implements Provider<FontUtils> {

  public FontUtils$$InjectAdapter() {
    // Registers FontUtils under its class-name key as a singleton; the no-argument constructor has
    // no dependencies.
    super("com.adobe.dpspubs.inspire.utils.FontUtils", "members/com.adobe.dpspubs.inspire.utils.FontUtils", true, FontUtils.class);
  }

  @Override
  public FontUtils get() {
    FontUtils result = new FontUtils();
    return result;
  }
}
