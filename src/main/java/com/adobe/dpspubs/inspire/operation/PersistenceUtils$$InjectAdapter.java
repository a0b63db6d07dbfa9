/*
 * Binds PersistenceUtils into Dagger's graph as a singleton provider.
 */
package com.adobe.dpspubs.inspire.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class PersistenceUtils$$InjectAdapter extends Binding<PersistenceUtils> implements Provider<PersistenceUtils> {

  public PersistenceUtils$$InjectAdapter() {
    // Registers both provide and members keys, with true marking the binding singleton; get builds
    // the instance through the no-argument constructor and injects nothing further.
    super("com.adobe.dpspubs.inspire.operation.PersistenceUtils", "members/com.adobe.dpspubs.inspire.operation.PersistenceUtils", true, PersistenceUtils.class);
  }

  @Override
  public PersistenceUtils get() {
    PersistenceUtils result = new PersistenceUtils();
    return result;
  }

}
