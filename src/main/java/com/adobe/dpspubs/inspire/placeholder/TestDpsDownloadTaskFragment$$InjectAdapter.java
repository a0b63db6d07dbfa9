/*
 * Wires the fragment's two injected fields for the dependency graph. The constructor registers
 * both a provider key and a members key, so this binding can both create fragments and fill
 * existing ones. attach must run first: it asks the linker for the ThreadUtils and
 * DpsDownloadManager bindings that get and injectMembers later read. getDependencies reports both
 * as members-injection dependencies.
 */
package com.adobe.dpspubs.inspire.placeholder;

import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadManager;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * ----------------------------------------------------------------
 * GENERATED CODE
 * This file is for use by dependency injection.  Do not modify.
 * ----------------------------------------------------------------
 *
 * CHECKSTYLE:OFF
 *
**/
public final class TestDpsDownloadTaskFragment$$InjectAdapter extends Binding<TestDpsDownloadTaskFragment> implements Provider<TestDpsDownloadTaskFragment>, MembersInjector<TestDpsDownloadTaskFragment> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DpsDownloadManager> _downloadManager;

  public TestDpsDownloadTaskFragment$$InjectAdapter() {
    super("com.adobe.dpspubs.inspire.placeholder.TestDpsDownloadTaskFragment", "members/com.adobe.dpspubs.inspire.placeholder.TestDpsDownloadTaskFragment", false, TestDpsDownloadTaskFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils", TestDpsDownloadTaskFragment.class, getClass().getClassLoader());
    _downloadManager = (Binding<DpsDownloadManager>) linker.requestBinding("com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadManager", TestDpsDownloadTaskFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_downloadManager);
  }

  @Override
  public TestDpsDownloadTaskFragment get() {
    TestDpsDownloadTaskFragment result = new TestDpsDownloadTaskFragment();
    // The fragment's constructor already injects itself through the application graph, so both
    // fields are assigned twice; the values set here are the ones that remain.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(TestDpsDownloadTaskFragment object) {
    // Direct field writes work because both fields are package-private and this adapter is in the
    // same package.
    object._threadUtils = _threadUtils.get();
    object._downloadManager = _downloadManager.get();
  }

}
