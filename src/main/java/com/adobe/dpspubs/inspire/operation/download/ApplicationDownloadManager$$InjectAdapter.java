/*
 * Dagger binding that builds ApplicationDownloadManager through its constructor. attach looks up
 * the ThreadUtils, PinManager and OperationManager bindings by key, and getDependencies lists them
 * as get dependencies. get asks each binding for an instance and passes them in that order. attach
 * must run before get.
 */
package com.adobe.dpspubs.inspire.operation.download;

import com.adobe.dpspubs.inspire.collectionview.pinning.PinManager;
import com.adobe.dpspubs.inspire.operation.OperationManager;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ApplicationDownloadManager$$InjectAdapter extends Binding<ApplicationDownloadManager> implements Provider<ApplicationDownloadManager> {
  private Binding<ThreadUtils> threadUtils;
  private Binding<PinManager> pinManager;
  private Binding<OperationManager> operationManager;

  public ApplicationDownloadManager$$InjectAdapter() {
    // Both a provide key and a members key are given, and true marks the binding as a singleton,
    // matching the class's @Singleton.
    super("com.adobe.dpspubs.inspire.operation.download.ApplicationDownloadManager", "members/com.adobe.dpspubs.inspire.operation.download.ApplicationDownloadManager", true, ApplicationDownloadManager.class);
  }

  @Override
  public void attach(Linker linker) {
    threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils", ApplicationDownloadManager.class, getClass().getClassLoader());
    pinManager = (Binding<PinManager>) linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.pinning.PinManager", ApplicationDownloadManager.class, getClass().getClassLoader());
    operationManager = (Binding<OperationManager>) linker.requestBinding("com.adobe.dpspubs.inspire.operation.OperationManager", ApplicationDownloadManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(threadUtils);
    getBindings.add(pinManager);
    getBindings.add(operationManager);
  }

  @Override
  public ApplicationDownloadManager get() {
    // Argument order must match the constructor: ThreadUtils, PinManager, OperationManager.
    ApplicationDownloadManager result = new ApplicationDownloadManager(threadUtils.get(), pinManager.get(), operationManager.get());
    return result;
  }

}
