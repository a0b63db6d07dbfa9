/*
 * Fills the SignalFactory field of AbstractContentViewModel instances through a Dagger members
 * binding: attach() resolves the factory's binding by its class-name key, getDependencies()
 * reports it to the graph, and injectMembers() copies the resolved instance into the field.
 */
package com.adobe.dpspubs.inspire.collectionview.model;

import com.adobe.dpspubs.inspire.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding from {@code com.adobe.dpspubs.inspire.collectionview.model.AbstractContentViewModel} to its members.
 */
public final class AbstractContentViewModel$$InjectAdapter extends Binding<AbstractContentViewModel> implements MembersInjector<AbstractContentViewModel> {
  private Binding<SignalFactory> _signalFactory;

  public AbstractContentViewModel$$InjectAdapter() {
    super(null, "members/com.adobe.dpspubs.inspire.collectionview.model.AbstractContentViewModel", false, AbstractContentViewModel.class);
  }

  @Override
  public void attach(Linker linker) {
    // Must run before injectMembers(), because until then _signalFactory is null and calling get()
    // on it would throw NullPointerException.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.signal.SignalFactory", AbstractContentViewModel.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
  }

  @Override
  public void injectMembers(AbstractContentViewModel object) {
    // Assigns the package-private field directly, so this adapter has to stay in the view model's
    // package.
    object._signalFactory = _signalFactory.get();
  }
}
