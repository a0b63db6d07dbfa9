/*
 * Dagger binding for CollectionPurgeOperation that only injects members: it never constructs the
 * operation, it fills fields on an instance built elsewhere. The linker calls attach first to
 * resolve the two bindings, and getDependencies reports them. injectMembers then sets the
 * FileUtils field and passes the same object to the AbstractPurgeOperation members binding.
 */
package com.adobe.dpspubs.inspire.operation.purge;

import com.adobe.dpspubs.inspire.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CollectionPurgeOperation$$InjectAdapter extends Binding<CollectionPurgeOperation> implements MembersInjector<CollectionPurgeOperation> {
  private Binding<FileUtils> _fileUtils;
  private Binding<AbstractPurgeOperation> supertype;

  public CollectionPurgeOperation$$InjectAdapter() {
    // A null provide key with only a members key makes this binding injection-only, and false
    // marks it as not a singleton.
    super(null, "members/com.adobe.dpspubs.inspire.operation.purge.CollectionPurgeOperation", false, com.adobe.dpspubs.inspire.operation.purge.CollectionPurgeOperation.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>)linker.requestBinding("com.adobe.dpspubs.inspire.utils.FileUtils", com.adobe.dpspubs.inspire.operation.purge.CollectionPurgeOperation.class, getClass().getClassLoader());
    // The false and true arguments let the supertype binding exist even when the base class
    // declares no injectable members.
    supertype = (Binding<AbstractPurgeOperation>)linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.purge.AbstractPurgeOperation", com.adobe.dpspubs.inspire.operation.purge.CollectionPurgeOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(CollectionPurgeOperation object) {
    object._fileUtils = _fileUtils.get();
    supertype.injectMembers(object);
  }

}
