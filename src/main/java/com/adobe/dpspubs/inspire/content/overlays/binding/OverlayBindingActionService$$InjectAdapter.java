/*
 * Dagger members injector that fills the injected BindingsFactory field of
 * OverlayBindingActionService. The linker calls attach first to resolve the binding by its key,
 * getDependencies reports that binding as a member-injection dependency, and injectMembers then
 * copies the provided instance into the field.
 */
package com.adobe.dpspubs.inspire.content.overlays.binding;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding to inject Members of com.adobe.dpspubs.inspire.content.overlays.binding.OverlayBindingActionService
 */
public final class OverlayBindingActionService$$InjectAdapter extends Binding<OverlayBindingActionService> implements MembersInjector<OverlayBindingActionService> {
  private Binding<BindingsFactory> _bindingsFactory;

  public OverlayBindingActionService$$InjectAdapter() {
    super(null, "members/com.adobe.dpspubs.inspire.content.overlays.binding.OverlayBindingActionService", false, OverlayBindingActionService.class);
  }

  @Override
  public void attach(Linker linker) {
    _bindingsFactory = (Binding<BindingsFactory>)linker.requestBinding("com.adobe.dpspubs.inspire.content.overlays.binding.BindingsFactory", OverlayBindingActionService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_bindingsFactory);
  }

  @Override
  public void injectMembers(OverlayBindingActionService object) {
    // Relies on attach having run; until then _bindingsFactory is null and this call throws a
    // NullPointerException.
    object._bindingsFactory = _bindingsFactory.get();
  }

}
