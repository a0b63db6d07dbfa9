/*
 * Dagger member injector for PinCollectionBrowsePageOperation. attach resolves the safe-key
 * generator and purge manager bindings plus the members binding of FileListDownloadOperation, and
 * getDependencies lists them. injectMembers sets the two fields and then lets the superclass
 * binding inject its own. attach has to run first, because the binding fields are null before it.
 */
package com.adobe.dpspubs.inspire.operation.pinning;

import com.adobe.dpspubs.inspire.glide.DpsSafeKeyGenerator;
import com.adobe.dpspubs.inspire.operation.FileListDownloadOperation;
import com.adobe.dpspubs.inspire.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder} of {@code @Inject}ed fields, used for member injection.
 */
public final class PinCollectionBrowsePageOperation$$InjectAdapter extends Binding<PinCollectionBrowsePageOperation>
    implements MembersInjector<PinCollectionBrowsePageOperation> {
  private Binding<DpsSafeKeyGenerator> _safeKeyGenerator;
  private Binding<PurgeManager> _purgeManager;
  private Binding<FileListDownloadOperation> supertype;

  public PinCollectionBrowsePageOperation$$InjectAdapter() {
    // With a null provide key, this binding only injects into existing instances and cannot
    // construct the operation.
    super(null, "members/com.adobe.dpspubs.inspire.operation.pinning.PinCollectionBrowsePageOperation", false, com.adobe.dpspubs.inspire.operation.pinning.PinCollectionBrowsePageOperation.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _safeKeyGenerator = (Binding<DpsSafeKeyGenerator>)linker.requestBinding("com.adobe.dpspubs.inspire.glide.DpsSafeKeyGenerator", com.adobe.dpspubs.inspire.operation.pinning.PinCollectionBrowsePageOperation.class, getClass().getClassLoader());
    _purgeManager = (Binding<PurgeManager>)linker.requestBinding("com.adobe.dpspubs.inspire.operation.purge.PurgeManager", com.adobe.dpspubs.inspire.operation.pinning.PinCollectionBrowsePageOperation.class, getClass().getClassLoader());
    // mustHaveInjections is false, so linking succeeds even if FileListDownloadOperation declares
    // no injected fields.
    supertype = (Binding<FileListDownloadOperation>)linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.FileListDownloadOperation", com.adobe.dpspubs.inspire.operation.pinning.PinCollectionBrowsePageOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only member-injection dependencies are reported, because this adapter never provides
    // instances.
    injectMembersBindings.add(_safeKeyGenerator);
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(com.adobe.dpspubs.inspire.operation.pinning.PinCollectionBrowsePageOperation object) {
    object._safeKeyGenerator = _safeKeyGenerator.get();
    object._purgeManager = _purgeManager.get();
    // Superclass fields are filled last, after this class's own fields.
    supertype.injectMembers(object);
  }

}
