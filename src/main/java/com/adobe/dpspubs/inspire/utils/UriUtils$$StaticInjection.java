/*
 * Fills the static ExternalIntentHandler and SharedResourceUtils fields of UriUtils through
 * Dagger. attach() asks the Linker for both bindings, and inject() needs attach() to have run
 * first because it then writes their instances into the static fields.
 */
package com.adobe.dpspubs.inspire.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class UriUtils$$StaticInjection extends StaticInjection {
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<SharedResourceUtils> _sharedResourceUtils;

  @Override public void attach(Linker linker) {
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.ExternalIntentHandler", UriUtils.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.SharedResourceUtils", UriUtils.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    // UriUtils.handleUri reads these fields when it opens a URI externally, so they stay null
    // until this runs.
    UriUtils._externalIntentHandler = _externalIntentHandler.get();
    UriUtils._sharedResourceUtils = _sharedResourceUtils.get();
  }
}
