/*
 * Provides UnversionedReference instances to a Dagger object graph and fills their injected
 * instance fields. attach looks up bindings for the signal factory, background executor and
 * operation factory through the Linker. getDependencies reports those bindings to the graph. get
 * builds a new object and then calls injectMembers. attach must run before get or injectMembers,
 * since the binding fields stay null until then.
 */
package com.adobe.dpspubs.inspire.model.joins;

import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class UnversionedReference$$InjectAdapter extends Binding<UnversionedReference>
        implements MembersInjector<UnversionedReference>, Provider<UnversionedReference> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<OperationFactory> _operationFactory;
  private Binding<SignalFactory> _signalFactory;

  public UnversionedReference$$InjectAdapter() {
    // The false argument marks the binding as not a singleton, so each get call returns a fresh
    // instance.
    super("com.adobe.dpspubs.inspire.model.joins.UnversionedReference<T>", "members/com.adobe.dpspubs.inspire.model.joins.UnversionedReference", false, UnversionedReference.class);
  }

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.signal.SignalFactory", UnversionedReference.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", UnversionedReference.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.operation.OperationFactory", UnversionedReference.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three bindings go into the members-injection set, not the get set, because they are
    // assigned to fields rather than passed to a constructor.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_operationFactory);
  }

  @Override public UnversionedReference get() {
    UnversionedReference result = new UnversionedReference();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(UnversionedReference object) {
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._operationFactory = _operationFactory.get();
  }

}
