/*
 * Dagger binding for StorageSelectorFragment that fills its four injected fields. attach resolves
 * each field type to a binding through the Linker, and getDependencies reports them as
 * members-injection dependencies. get and injectMembers then copy each binding's current instance
 * into the fragment. attach has to run before get or injectMembers, since the binding fields start
 * out null.
 */
package com.adobe.dpspubs.inspire.library.settings;

import com.adobe.dpspubs.inspire.utils.FileUtils;
import com.adobe.dpspubs.inspire.utils.PreferencesService;
import com.adobe.dpspubs.inspire.utils.StorageUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for com.adobe.dpspubs.inspire.library.settings.StorageSelectorFragment that supplies its
 * {@code @Inject}-annotated fields.
 */
public final class StorageSelectorFragment$$InjectAdapter extends Binding<StorageSelectorFragment>
    implements MembersInjector<StorageSelectorFragment>, Provider<StorageSelectorFragment> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<PreferencesService> _preferencesService;

  public StorageSelectorFragment$$InjectAdapter() {
    // The two keys name the provided type and its members injection. The false flag means the
    // binding is not a singleton, so every get call builds a new fragment.
    super("com.adobe.dpspubs.inspire.library.settings.StorageSelectorFragment", "members/com.adobe.dpspubs.inspire.library.settings.StorageSelectorFragment", false, StorageSelectorFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each field type is looked up by its fully qualified name, with StorageSelectorFragment
    // recorded as the class that needs it.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", StorageSelectorFragment.class, getClass().getClassLoader());
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.StorageUtils", StorageSelectorFragment.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.FileUtils", StorageSelectorFragment.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.PreferencesService", StorageSelectorFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go into injectMembersBindings and none into getBindings, because the fragment
    // receives its dependencies through fields and not through constructor arguments.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_preferencesService);
  }

  @Override
  public StorageSelectorFragment get() {
    // The fragment is built with its no-argument constructor, and its fields are filled
    // afterwards.
    StorageSelectorFragment result = new StorageSelectorFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(StorageSelectorFragment object) {
    // Each binding's get is called on every injection, so the binding itself decides whether
    // instances are shared.
    object._executor = _executor.get();
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
    object._preferencesService = _preferencesService.get();
  }
}
