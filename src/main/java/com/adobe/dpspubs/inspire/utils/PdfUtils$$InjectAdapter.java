/*
 * Gives Dagger a provider for PdfUtils that needs no other bindings and builds each instance with
 * the no-argument constructor.
 */
package com.adobe.dpspubs.inspire.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class PdfUtils$$InjectAdapter extends Binding<PdfUtils> implements Provider<PdfUtils> {
  public PdfUtils$$InjectAdapter() {
    // False means not singleton, so every get() call returns a new instance.
    super("com.adobe.dpspubs.inspire.utils.PdfUtils", "members/com.adobe.dpspubs.inspire.utils.PdfUtils", false, com.adobe.dpspubs.inspire.utils.PdfUtils.class);
  }

  @Override
  public com.adobe.dpspubs.inspire.utils.PdfUtils get() {
    com.adobe.dpspubs.inspire.utils.PdfUtils result = new com.adobe.dpspubs.inspire.utils.PdfUtils();
    return result;
  }
}
