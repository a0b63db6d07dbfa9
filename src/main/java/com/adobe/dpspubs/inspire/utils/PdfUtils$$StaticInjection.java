/*
 * Fills the static PreferencesService field of PdfUtils. attach() must run first to look the
 * binding up through the linker; inject() then writes that binding's instance into PdfUtils.
 */
package com.adobe.dpspubs.inspire.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class PdfUtils$$StaticInjection extends StaticInjection {
  private Binding<PreferencesService> _preferencesService;

  @Override
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.PreferencesService", com.adobe.dpspubs.inspire.utils.PdfUtils.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    com.adobe.dpspubs.inspire.utils.PdfUtils._preferencesService = _preferencesService.get();
  }
}
