package com.adobe.dpspubs.inspire.collectionview.pinning;

import com.adobe.dpspubs.inspire.analytics.CollectionEvents;
import com.adobe.dpspubs.inspire.utils.DatabaseUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This code is generated using Dagger's code generation tool.
 * Do not edit
 */
@SuppressWarnings("all")
public final class PinCollectionDialogFragment$$InjectAdapter extends Binding<PinCollectionDialogFragment> implements MembersInjector<PinCollectionDialogFragment>, Provider<PinCollectionDialogFragment> {
  private Binding<PinManager> _pinManager;
  private Binding<BackgroundExecutor> _executor;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<DatabaseUtils> _databaseUtils;

  public PinCollectionDialogFragment$$InjectAdapter() {
    super("com.adobe.dpspubs.inspire.collectionview.pinning.PinCollectionDialogFragment", "members/com.adobe.dpspubs.inspire.collectionview.pinning.PinCollectionDialogFragment", false, com.adobe.dpspubs.inspire.collectionview.pinning.PinCollectionDialogFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    _pinManager = (Binding<PinManager>) linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.pinning.PinManager", com.adobe.dpspubs.inspire.collectionview.pinning.PinCollectionDialogFragment.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", com.adobe.dpspubs.inspire.collectionview.pinning.PinCollectionDialogFragment.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.CollectionEvents", com.adobe.dpspubs.inspire.collectionview.pinning.PinCollectionDialogFragment.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.DatabaseUtils", com.adobe.dpspubs.inspire.collectionview.pinning.PinCollectionDialogFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_databaseUtils);
  }

  @Override
  public com.adobe.dpspubs.inspire.collectionview.pinning.PinCollectionDialogFragment get() {
    com.adobe.dpspubs.inspire.collectionview.pinning.PinCollectionDialogFragment result = new com.adobe.dpspubs.inspire.collectionview.pinning.PinCollectionDialogFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(com.adobe.dpspubs.inspire.collectionview.pinning.PinCollectionDialogFragment object) {
    object._pinManager = _pinManager.get();
    object._executor = _executor.get();
    object._collectionEvents = _collectionEvents.get();
    object._databaseUtils = _databaseUtils.get();
  }
}
