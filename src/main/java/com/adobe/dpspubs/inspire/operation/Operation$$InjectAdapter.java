/*
 * Dagger members-injection binding that fills an Operation's four injected fields. The linker
 * first resolves the four bindings in attach(), getDependencies() reports them as
 * members-injection dependencies, and injectMembers() then copies each resolved instance into the
 * matching field of the operation it is given.
 */
package com.adobe.dpspubs.inspire.operation;

import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class Operation$$InjectAdapter extends Binding<Operation> implements MembersInjector<Operation> {
  private Binding<OperationManager> _operationManager;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<ThreadUtils> _threadUtils;

  public Operation$$InjectAdapter() {
    // No provider key, the members key for Operation, not a singleton, and Operation as the class
    // that requires the binding.
    super(null, "members/com.adobe.dpspubs.inspire.operation.Operation", false, Operation.class);
  }

  @Override public void attach(Linker linker) {
    // Each binding is requested by the fully qualified type name as its key, with Operation named
    // as the class that needs it.
    _operationManager = (Binding<OperationManager>)linker.requestBinding("com.adobe.dpspubs.inspire.operation.OperationManager", Operation.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.adobe.dpspubs.inspire.signal.SignalFactory", Operation.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", Operation.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils", Operation.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationManager);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_threadUtils);
  }

  /**
   * Only valid after attach() has run, because each field read here is a binding that attach()
   * resolved.
   */
  @Override public void injectMembers(Operation object) {
    object._operationManager = _operationManager.get();
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._threadUtils = _threadUtils.get();
  }

}
