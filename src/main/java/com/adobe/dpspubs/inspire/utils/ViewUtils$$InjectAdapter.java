/*
 * Dagger binding for ViewUtils whose get() builds a new ViewUtils and injects no fields; the true
 * flag passed to the superclass marks the binding as singleton.
 */
package com.adobe.dpspubs.inspire.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ViewUtils$$InjectAdapter extends Binding<ViewUtils>
    implements Provider<ViewUtils> {
  public ViewUtils$$InjectAdapter() {
    super("com.adobe.dpspubs.inspire.utils.ViewUtils", "members/com.adobe.dpspubs.inspire.utils.ViewUtils", true, ViewUtils.class);
  }

  @Override
  public ViewUtils get() {
    ViewUtils result = new ViewUtils();
    return result;
  }

  // No members/injections.
}
