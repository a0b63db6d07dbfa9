package com.adobe.dpspubs.inspire.operation.download;

import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.operation.FileListDownloadOperation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<SharedResourceJsonDownloadOperation>} implementation which satisfies
 * Dagger's required API contracts.
 */
public final class SharedResourceJsonDownloadOperation$$InjectAdapter extends Binding<SharedResourceJsonDownloadOperation> implements MembersInjector<SharedResourceJsonDownloadOperation> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<FileListDownloadOperation> supertype;

  public SharedResourceJsonDownloadOperation$$InjectAdapter() {
    // With a null provide key, this binding only fills the fields of an instance built elsewhere.
    // It never constructs the operation itself.
    super(null, "members/com.adobe.dpspubs.inspire.operation.download.SharedResourceJsonDownloadOperation", false, SharedResourceJsonDownloadOperation.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // The key must match EntitlementService's fully qualified name exactly, or linking fails.
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dpspubs.inspire.entitlement.EntitlementService", SharedResourceJsonDownloadOperation.class, getClass().getClassLoader());
    // The "members/" key pulls in FileListDownloadOperation's own injected fields as well.
    supertype = (Binding<FileListDownloadOperation>) linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.FileListDownloadOperation", SharedResourceJsonDownloadOperation.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are listed so the linker resolves them before injectMembers runs.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying its dependencies.
   */
  @Override
  public void injectMembers(SharedResourceJsonDownloadOperation object) {
    // The subclass field is set first, then the supertype fills the inherited fields.
    object._entitlementService = _entitlementService.get();
    supertype.injectMembers(object);
  }

}
