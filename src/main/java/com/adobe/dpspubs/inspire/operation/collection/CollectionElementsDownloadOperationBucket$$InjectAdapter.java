/*
 * Dagger binding that only injects members into an existing
 * CollectionElementsDownloadOperationBucket, so instances are built elsewhere and passed in.
 * attach resolves the OperationFactory binding and the OperationBucket supertype binding.
 * getDependencies reports both as members-injection dependencies. injectMembers sets the factory
 * field, then lets the supertype binding fill inherited fields. attach must run before
 * injectMembers, or both bindings are still null.
 */
package com.adobe.dpspubs.inspire.operation.collection;

import com.adobe.dpspubs.inspire.operation.OperationBucket;
import com.adobe.dpspubs.inspire.operation.OperationFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CollectionElementsDownloadOperationBucket$$InjectAdapter extends Binding<CollectionElementsDownloadOperationBucket> implements MembersInjector<CollectionElementsDownloadOperationBucket> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<OperationBucket> supertype;

  public CollectionElementsDownloadOperationBucket$$InjectAdapter() {
    // The null provide key leaves this adapter with no way to construct the class, and false marks
    // it as not a singleton.
    super(null, "members/com.adobe.dpspubs.inspire.operation.collection.CollectionElementsDownloadOperationBucket", false, CollectionElementsDownloadOperationBucket.class);
  }

  @Override
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.operation.OperationFactory", CollectionElementsDownloadOperationBucket.class, getClass().getClassLoader());
    supertype = (Binding<OperationBucket>) linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.OperationBucket", CollectionElementsDownloadOperationBucket.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(CollectionElementsDownloadOperationBucket object) {
    object._operationFactory = _operationFactory.get();
    supertype.injectMembers(object);
  }

}
