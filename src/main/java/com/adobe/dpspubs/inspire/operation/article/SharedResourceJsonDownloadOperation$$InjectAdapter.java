/*
 * Wires the dependencies of SharedResourceJsonDownloadOperation through Dagger. attach asks the
 * linker for the EntitlementService binding and for the members binding of
 * FileListDownloadOperation, and getDependencies reports both to the graph. injectMembers fills
 * the entitlement field, then hands the same object to the superclass binding so inherited fields
 * are injected too.
 */
package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.operation.FileListDownloadOperation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SharedResourceJsonDownloadOperation$$InjectAdapter extends Binding<SharedResourceJsonDownloadOperation> implements MembersInjector<SharedResourceJsonDownloadOperation> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<FileListDownloadOperation> supertype;

  public SharedResourceJsonDownloadOperation$$InjectAdapter() {
    // A null provide key with a members key makes this a members-only binding, so it injects an
    // instance built elsewhere rather than creating one; false marks it as not a singleton.
    super(null, "members/com.adobe.dpspubs.inspire.operation.article.SharedResourceJsonDownloadOperation", false, com.adobe.dpspubs.inspire.operation.article.SharedResourceJsonDownloadOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.adobe.dpspubs.inspire.entitlement.EntitlementService", com.adobe.dpspubs.inspire.operation.article.SharedResourceJsonDownloadOperation.class, getClass().getClassLoader());
    supertype = (Binding<FileListDownloadOperation>)linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.FileListDownloadOperation", com.adobe.dpspubs.inspire.operation.article.SharedResourceJsonDownloadOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SharedResourceJsonDownloadOperation object) {
    object._entitlementService = _entitlementService.get();
    supertype.injectMembers(object);
  }
}
