/*
 * Dagger binding for UriUtils whose get() builds a new instance on each call and injects no
 * fields; the false flag passed to the superclass marks the binding as not singleton.
 */
package com.adobe.dpspubs.inspire.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class UriUtils$$InjectAdapter extends Binding<UriUtils>
    implements Provider<UriUtils> {
  public UriUtils$$InjectAdapter() {
    super("com.adobe.dpspubs.inspire.utils.UriUtils", "members/com.adobe.dpspubs.inspire.utils.UriUtils", false, UriUtils.class);
  }

  @Override
  public UriUtils get() {
    UriUtils result = new UriUtils();
    return result;
  }

  // No members/injections.
}
