/*
 * Builds and fills MemoryManager objects for a Dagger dependency graph. attach asks the linker for
 * bindings of the five dependencies, and getDependencies reports SignalFactory as a constructor
 * dependency and the other four as field dependencies. get calls the constructor with the
 * SignalFactory and then passes the new object to injectMembers for the remaining fields. attach
 * must run before get or injectMembers, because the binding fields stay null until then.
 */
package com.adobe.dpspubs.inspire.content;

import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.BitmapUtils;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.PreferencesService;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger Adapter.
 */
public final class MemoryManager$$InjectAdapter extends Binding<MemoryManager> implements MembersInjector<MemoryManager>, Provider<MemoryManager> {
  private Binding<BitmapUtils> bitmapUtilsBinding;
  private Binding<DeviceUtils> deviceUtilsBinding;
  private Binding<PreferencesService> preferencesServiceBinding;
  private Binding<ThreadUtils> threadUtilsBinding;
  private Binding<SignalFactory> signalFactoryBinding;

  public MemoryManager$$InjectAdapter() {
    // Registers both a provide key and a members key, so this one adapter handles creating the
    // object and injecting its fields.
    super("com.adobe.dpspubs.inspire.content.MemoryManager", "members/com.adobe.dpspubs.inspire.content.MemoryManager", true, MemoryManager.class);
  }

  @Override
  public void attach(Linker linker) {
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.signal.SignalFactory", MemoryManager.class, getClass().getClassLoader());
    deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.DeviceUtils", MemoryManager.class, getClass().getClassLoader());
    threadUtilsBinding = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils", MemoryManager.class, getClass().getClassLoader());
    bitmapUtilsBinding = (Binding<BitmapUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.BitmapUtils", MemoryManager.class, getClass().getClassLoader());
    preferencesServiceBinding = (Binding<PreferencesService>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.PreferencesService", MemoryManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only SignalFactory goes into getBindings because it is the one value the constructor needs;
    // the other four are set after construction.
    getBindings.add(signalFactoryBinding);
    injectMembersBindings.add(deviceUtilsBinding);
    injectMembersBindings.add(threadUtilsBinding);
    injectMembersBindings.add(bitmapUtilsBinding);
    injectMembersBindings.add(preferencesServiceBinding);
  }

  @Override
  public MemoryManager get() {
    // The four field dependencies are assigned only after the constructor returns.
    MemoryManager result = new MemoryManager(signalFactoryBinding.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MemoryManager object) {
    // Writes the fields directly, which works because they have package access and this adapter is
    // in the same package.
    object._deviceUtils = deviceUtilsBinding.get();
    object._threadUtils = threadUtilsBinding.get();
    object._bitmapUtils = bitmapUtilsBinding.get();
    object._preferencesService = preferencesServiceBinding.get();
  }

}
