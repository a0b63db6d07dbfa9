/*
 * Provides ApplicationDownloadManager to Dagger by constructor injection. attach looks up the
 * ThreadUtils and PinManager bindings by class-name key, and getDependencies reports both so the
 * graph can link them first. get then builds a manager from their current values. The true passed
 * to the superclass marks this binding as a singleton, so Dagger keeps and reuses the one
 * instance.
 */
package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.collectionview.pinning.PinManager;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ApplicationDownloadManager$$InjectAdapter extends Binding<ApplicationDownloadManager> implements Provider<ApplicationDownloadManager> {
  private Binding<ThreadUtils> threadUtils;
  private Binding<PinManager> pinManager;

  public ApplicationDownloadManager$$InjectAdapter() {
    super("com.adobe.dpspubs.inspire.operation.article.ApplicationDownloadManager", "members/com.adobe.dpspubs.inspire.operation.article.ApplicationDownloadManager", true, ApplicationDownloadManager.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // ApplicationDownloadManager is passed as the requester, so a missing binding is reported
    // against it.
    threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils", ApplicationDownloadManager.class, getClass().getClassLoader());
    pinManager = (Binding<PinManager>) linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.pinning.PinManager", ApplicationDownloadManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(threadUtils);
    getBindings.add(pinManager);
  }

  @Override
  public ApplicationDownloadManager get() {
    // Works only after attach has run, because both binding fields are null until then.
    ApplicationDownloadManager result = new ApplicationDownloadManager(threadUtils.get(), pinManager.get());
    return result;
  }

}
