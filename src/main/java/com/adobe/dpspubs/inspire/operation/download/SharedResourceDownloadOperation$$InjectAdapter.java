/*
 * Dagger members-injection binding for SharedResourceDownloadOperation: attach looks up the
 * PurgeManager binding and the binding for the FileListDownloadOperation superclass. injectMembers
 * sets _purgeManager and then lets the superclass binding fill the inherited fields. attach must
 * be called first, because both bindings stay null until then.
 */
package com.adobe.dpspubs.inspire.operation.download;

import com.adobe.dpspubs.inspire.operation.FileListDownloadOperation;
import com.adobe.dpspubs.inspire.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SharedResourceDownloadOperation$$InjectAdapter extends Binding<SharedResourceDownloadOperation> implements MembersInjector<SharedResourceDownloadOperation> {
  private Binding<PurgeManager> _purgeManager;
  private Binding<FileListDownloadOperation> supertype;

  public SharedResourceDownloadOperation$$InjectAdapter() {
    // With no provide key, this binding only injects fields into an instance that already exists,
    // and it never creates one.
    super(null, "members/com.adobe.dpspubs.inspire.operation.download.SharedResourceDownloadOperation", false, SharedResourceDownloadOperation.class);
  }

  @Override 
  public void attach(Linker linker) {
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.adobe.dpspubs.inspire.operation.purge.PurgeManager", SharedResourceDownloadOperation.class, getClass().getClassLoader());
    supertype = (Binding<FileListDownloadOperation>) linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.FileListDownloadOperation", SharedResourceDownloadOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(supertype);
  }

  @Override 
  public void injectMembers(SharedResourceDownloadOperation object) {
    object._purgeManager = _purgeManager.get();
    // The superclass binding runs after the subclass field is set and injects the fields
    // FileListDownloadOperation declares.
    supertype.injectMembers(object);
  }

}
