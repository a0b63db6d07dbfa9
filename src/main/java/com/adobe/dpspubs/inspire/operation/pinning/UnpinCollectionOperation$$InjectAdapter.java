/*
 * Dagger members-injection binding for UnpinCollectionOperation. attach looks up bindings for
 * PurgeManager, PinUtils and Operation's own members. getDependencies reports those three to the
 * graph. injectMembers fills the two fields and then hands the object to the supertype binding.
 * attach must run before the other two, because the binding fields stay null until it does.
 */
package com.adobe.dpspubs.inspire.operation.pinning;

import com.adobe.dpspubs.inspire.collectionview.pinning.PinUtils;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class UnpinCollectionOperation$$InjectAdapter extends Binding<UnpinCollectionOperation> implements MembersInjector<UnpinCollectionOperation> {
  private Binding<PurgeManager> _purgeManager;
  private Binding<PinUtils> _pinUtils;
  private Binding<Operation> supertype;

  public UnpinCollectionOperation$$InjectAdapter() {
    // The null provide key and the class argument make this a members-only binding: it injects
    // into an instance that is constructed elsewhere and never builds one itself.
    super(null, "members/com.adobe.dpspubs.inspire.operation.pinning.UnpinCollectionOperation", false, UnpinCollectionOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _purgeManager = (Binding<PurgeManager>)linker.requestBinding("com.adobe.dpspubs.inspire.operation.purge.PurgeManager", UnpinCollectionOperation.class, getClass().getClassLoader());
    _pinUtils = (Binding<PinUtils>)linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.pinning.PinUtils", UnpinCollectionOperation.class, getClass().getClassLoader());
    // The members/ key asks for Operation's field injections, not for a provider of an Operation
    // instance.
    supertype = (Binding<Operation>)linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.Operation", UnpinCollectionOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_pinUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(UnpinCollectionOperation object) {
    object._purgeManager = _purgeManager.get();
    object._pinUtils = _pinUtils.get();
    // Subclass fields are set first, then the superclass's injected members.
    supertype.injectMembers(object);
  }

}
