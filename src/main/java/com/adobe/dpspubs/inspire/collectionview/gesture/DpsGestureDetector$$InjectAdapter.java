/*
 * Dagger provider binding that constructs DpsGestureDetector through its injected constructor.
 * attach resolves the Context and DpsGestureListener bindings, getDependencies lists both as
 * get-dependencies, and get passes their current values to the constructor.
 */
package com.adobe.dpspubs.inspire.collectionview.gesture;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DpsGestureDetector$$InjectAdapter extends Binding<DpsGestureDetector> implements Provider<DpsGestureDetector> {
  private Binding<Context> context;
  private Binding<DpsGestureListener> listener;

  public DpsGestureDetector$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the @Singleton annotation on
    // DpsGestureDetector.
    super("com.adobe.dpspubs.inspire.collectionview.gesture.DpsGestureDetector", "members/com.adobe.dpspubs.inspire.collectionview.gesture.DpsGestureDetector", true, DpsGestureDetector.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>)linker.requestBinding("android.content.Context", DpsGestureDetector.class, getClass().getClassLoader());
    listener = (Binding<DpsGestureListener>)linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.gesture.DpsGestureListener", DpsGestureDetector.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
    getBindings.add(listener);
  }

  @Override
  public DpsGestureDetector get() {
    // A listener binding that yields null would make the constructor throw
    // IllegalArgumentException.
    DpsGestureDetector result = new DpsGestureDetector(context.get(), listener.get());
    return result;
  }

}
