/*
 * Fills ContentElement's static _modelObjectCache from the object graph. attach looks up the
 * ModelObjectCache binding and inject writes its value into the static field, so attach must come
 * first, and both must run before queryById reads the cache.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.persistence.ModelObjectCache;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class ContentElement$$StaticInjection extends StaticInjection {
  private Binding<ModelObjectCache> _modelObjectCache;

  @Override
  public void attach(Linker linker) {
    _modelObjectCache = (Binding<ModelObjectCache>) linker.requestBinding("com.adobe.dpspubs.inspire.persistence.ModelObjectCache", ContentElement.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    ContentElement._modelObjectCache = _modelObjectCache.get();
  }
}
