/*
 * Dagger member injector for PinCollectionArticlesOperation. attach resolves bindings for the
 * purge manager, the exception utilities, the pin utilities and the members of the Operation
 * superclass, and getDependencies reports them to the graph. injectMembers then fills the
 * operation's fields and delegates to the superclass binding. attach must run before
 * injectMembers, because the binding fields are null until then.
 */
package com.adobe.dpspubs.inspire.operation.pinning;

import com.adobe.dpspubs.inspire.collectionview.pinning.PinUtils;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.purge.PurgeManager;
import com.adobe.dpspubs.inspire.utils.ExceptionUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder} of {@code @Inject}ed fields, used for member injection.
 */
public final class PinCollectionArticlesOperation$$InjectAdapter extends Binding<PinCollectionArticlesOperation>
    implements MembersInjector<PinCollectionArticlesOperation> {
  private Binding<PurgeManager> _purgeManager;
  private Binding<ExceptionUtils> _exceptionUtils;
  private Binding<PinUtils> _pinUtils;
  private Binding<Operation> supertype;

  public PinCollectionArticlesOperation$$InjectAdapter() {
    // With a null provide key, this binding can only inject into existing instances and never
    // constructs the operation.
    super(null, "members/com.adobe.dpspubs.inspire.operation.pinning.PinCollectionArticlesOperation", false, com.adobe.dpspubs.inspire.operation.pinning.PinCollectionArticlesOperation.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _purgeManager = (Binding<PurgeManager>)linker.requestBinding("com.adobe.dpspubs.inspire.operation.purge.PurgeManager", com.adobe.dpspubs.inspire.operation.pinning.PinCollectionArticlesOperation.class, getClass().getClassLoader());
    _exceptionUtils = (Binding<ExceptionUtils>)linker.requestBinding("com.adobe.dpspubs.inspire.utils.ExceptionUtils", com.adobe.dpspubs.inspire.operation.pinning.PinCollectionArticlesOperation.class, getClass().getClassLoader());
    _pinUtils = (Binding<PinUtils>)linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.pinning.PinUtils", com.adobe.dpspubs.inspire.operation.pinning.PinCollectionArticlesOperation.class, getClass().getClassLoader());
    // mustHaveInjections is false here, so linking succeeds even if Operation declares no injected
    // fields.
    supertype = (Binding<Operation>)linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.Operation", com.adobe.dpspubs.inspire.operation.pinning.PinCollectionArticlesOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the member-injection set and none into getBindings, because this
    // adapter never provides instances.
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_exceptionUtils);
    injectMembersBindings.add(_pinUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(com.adobe.dpspubs.inspire.operation.pinning.PinCollectionArticlesOperation object) {
    object._purgeManager = _purgeManager.get();
    object._exceptionUtils = _exceptionUtils.get();
    object._pinUtils = _pinUtils.get();
    // Superclass members are injected after this class's own fields, so one call fills the whole
    // hierarchy.
    supertype.injectMembers(object);
  }

}
