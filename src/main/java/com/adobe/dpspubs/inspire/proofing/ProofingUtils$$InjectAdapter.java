/*
 * Provides the ProofingUtils used by injection, built with its no-argument constructor and with no
 * fields to fill.
 */
package com.adobe.dpspubs.inspire.proofing;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing a concrete class's ctor injections and field injections. The
 * generated implementation will delegate to the class's noargs ctor of the same
 * visibility, and will enumerate ctor and member injections.
 */
public final class ProofingUtils$$InjectAdapter extends Binding<ProofingUtils> implements Provider<ProofingUtils> {

  public ProofingUtils$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the class's @Singleton, so the
    // linker reuses one instance.
    super("com.adobe.dpspubs.inspire.proofing.ProofingUtils", "members/com.adobe.dpspubs.inspire.proofing.ProofingUtils", true, ProofingUtils.class);
  }

  @Override
  public ProofingUtils get() {
    ProofingUtils result = new ProofingUtils();
    return result;
  }

}
