/*
 * Sets ProofingService's static ProofingUtils field from the linker's binding. attach must run
 * before inject, which reads the binding it stored.
 */
package com.adobe.dpspubs.inspire.proofing;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class ProofingService$$StaticInjection extends StaticInjection {
  private Binding<ProofingUtils> _proofingUtils;

  @Override
  public void attach(Linker linker) {
    _proofingUtils = (Binding<ProofingUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.proofing.ProofingUtils", ProofingService.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
        // Writes a static, so every ProofingService instance sees the same object.
        ProofingService._proofingUtils = _proofingUtils.get();
  }
}
