/*
 * Provides VersionedEntityMimeTypes instances. The true flag in the constructor marks the binding
 * as a singleton, and get simply calls the no-argument constructor, since the class has no
 * injected fields to fill.
 */
package com.adobe.dpspubs.inspire.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<VersionedEntityMimeTypes>} implementation which satisfies
 * Dagger's infrastructure requirements.
 */
public final class VersionedEntityMimeTypes$$InjectAdapter extends Binding<VersionedEntityMimeTypes> implements Provider<VersionedEntityMimeTypes> {

  public VersionedEntityMimeTypes$$InjectAdapter() {
    super("com.adobe.dpspubs.inspire.operation.VersionedEntityMimeTypes", "members/com.adobe.dpspubs.inspire.operation.VersionedEntityMimeTypes", true, VersionedEntityMimeTypes.class);
  }

  @Override
  public VersionedEntityMimeTypes get() {
    VersionedEntityMimeTypes result = new VersionedEntityMimeTypes();
    return result;
  }

}
