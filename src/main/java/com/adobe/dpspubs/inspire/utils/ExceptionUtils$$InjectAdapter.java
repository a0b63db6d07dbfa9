/*
 * Dagger provider for ExceptionUtils that resolves the NetworkUtils and FileUtils bindings in
 * attach and passes their instances to the constructor in get.
 */
package com.adobe.dpspubs.inspire.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ExceptionUtils$$InjectAdapter extends Binding<ExceptionUtils> implements Provider<ExceptionUtils> {
  private Binding<NetworkUtils> networkUtils;

  private Binding<FileUtils> fileUtils;

  public ExceptionUtils$$InjectAdapter() {
    super("com.adobe.dpspubs.inspire.utils.ExceptionUtils", "members/com.adobe.dpspubs.inspire.utils.ExceptionUtils", true, ExceptionUtils.class);
  }

  @Override public void attach(Linker linker) {
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.NetworkUtils", ExceptionUtils.class, getClass().getClassLoader());
    fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.FileUtils", ExceptionUtils.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are constructor arguments, so they belong in the get set. ExceptionUtils has no
    // injected fields, so this adapter has no members injector.
    getBindings.add(networkUtils);
    getBindings.add(fileUtils);
  }

  @Override public ExceptionUtils get() {
    ExceptionUtils result = new ExceptionUtils(networkUtils.get(), fileUtils.get());
    return result;
  }
}
