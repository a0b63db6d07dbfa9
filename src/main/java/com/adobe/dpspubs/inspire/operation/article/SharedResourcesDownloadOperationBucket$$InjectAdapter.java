/*
 * Lets Dagger inject an existing SharedResourcesDownloadOperationBucket. attach looks up the
 * OperationFactory binding and the members binding of OperationBucket, and getDependencies
 * declares both. injectMembers assigns the factory field, then lets the superclass binding inject
 * the fields OperationBucket declares.
 */
package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.operation.OperationBucket;
import com.adobe.dpspubs.inspire.operation.OperationFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SharedResourcesDownloadOperationBucket$$InjectAdapter extends Binding<SharedResourcesDownloadOperationBucket> implements MembersInjector<SharedResourcesDownloadOperationBucket> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<OperationBucket> supertype;

  public SharedResourcesDownloadOperationBucket$$InjectAdapter() {
    // This is a members-only binding: the null provide key means it cannot construct the bucket,
    // only fill in the fields of one built elsewhere, and false marks it as not a singleton.
    super(null, "members/com.adobe.dpspubs.inspire.operation.article.SharedResourcesDownloadOperationBucket", false, com.adobe.dpspubs.inspire.operation.article.SharedResourcesDownloadOperationBucket.class);
  }

  @Override
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>)linker.requestBinding("com.adobe.dpspubs.inspire.operation.OperationFactory", com.adobe.dpspubs.inspire.operation.article.SharedResourcesDownloadOperationBucket.class, getClass().getClassLoader());
    supertype = (Binding<OperationBucket>)linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.OperationBucket", com.adobe.dpspubs.inspire.operation.article.SharedResourcesDownloadOperationBucket.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SharedResourcesDownloadOperationBucket object) {
    // The subclass field is set first and inherited members after; the same instance is used
    // throughout.
    object._operationFactory = _operationFactory.get();
    supertype.injectMembers(object);
  }
}
