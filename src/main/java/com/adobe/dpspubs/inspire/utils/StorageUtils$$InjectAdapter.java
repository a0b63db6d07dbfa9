package com.adobe.dpspubs.inspire.utils;

import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<StorageUtils>} implementation which satisfies JIT
 * bindings discovered via annotations on members fields and constructors. This
 * binding will be linked to a {@code Binding<StorageUtils>} for
 * member injection if there are any injectable member fields or methods.
 */
public final class StorageUtils$$InjectAdapter extends Binding<StorageUtils> implements MembersInjector<StorageUtils>, Provider<StorageUtils> {
  private Binding<SharedPreferencesFactory> parameter_sharedPreferencesFactory;
  private Binding<BackgroundExecutor> parameter_backgroundExecutor;
  private Binding<SignalFactory> parameter_signalFactory;
  private Binding<ActivityLifecycleService> parameter_activityLifecycleService;
  private Binding<DeviceUtils> field__deviceUtils;
  private Binding<FileUtils> field__fileUtils;
  private Binding<StorageLocationFactory> field__storageLocationFactory;

  public StorageUtils$$InjectAdapter() {
    // The final argument true marks the binding as a singleton, matching @Singleton on
    // StorageUtils.
    super("com.adobe.dpspubs.inspire.utils.StorageUtils", "members/com.adobe.dpspubs.inspire.utils.StorageUtils", true, StorageUtils.class);
  }

  /**
   * Link this binding with its methods' dependencies.
   */
  @Override @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the fully qualified class name of the dependency. A key with no provider fails
    // at link time.
    parameter_sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.SharedPreferencesFactory", StorageUtils.class, getClass().getClassLoader());
    parameter_backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", StorageUtils.class, getClass().getClassLoader());
    parameter_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.signal.SignalFactory", StorageUtils.class, getClass().getClassLoader());
    parameter_activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.ActivityLifecycleService", StorageUtils.class, getClass().getClassLoader());
    field__deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.DeviceUtils", StorageUtils.class, getClass().getClassLoader());
    field__fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.FileUtils", StorageUtils.class, getClass().getClassLoader());
    field__storageLocationFactory = (Binding<StorageLocationFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.StorageLocationFactory", StorageUtils.class, getClass().getClassLoader());
  }

  /**
   * Add this binding's direct dependencies to the given set.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor dependencies and member-injected dependencies go into separate sets, as
    // Binding.getDependencies requires.
    getBindings.add(parameter_sharedPreferencesFactory);
    getBindings.add(parameter_backgroundExecutor);
    getBindings.add(parameter_signalFactory);
    getBindings.add(parameter_activityLifecycleService);
    injectMembersBindings.add(field__deviceUtils);
    injectMembersBindings.add(field__fileUtils);
    injectMembersBindings.add(field__storageLocationFactory);
  }

  /**
   * Returns a fully injected instance of this binding's type.
   * Dependencies are injected according to the @Inject annotations on fields,
   * methods and the class's constructor.
   */
  @Override public StorageUtils get() {
    // The constructor runs before any fields are injected. Code in the constructor must not use
    // _deviceUtils, _fileUtils or _storageLocationFactory.
    StorageUtils result = new StorageUtils(parameter_sharedPreferencesFactory.get(), parameter_backgroundExecutor.get(), parameter_signalFactory.get(), parameter_activityLifecycleService.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects any member fields on the given instance.
   */
  @Override public void injectMembers(StorageUtils object) {
    // These assignments need the fields to be package-visible, so the fields cannot become
    // private.
    object._deviceUtils = field__deviceUtils.get();
    object._fileUtils = field__fileUtils.get();
    object._storageLocationFactory = field__storageLocationFactory.get();
  }
}
