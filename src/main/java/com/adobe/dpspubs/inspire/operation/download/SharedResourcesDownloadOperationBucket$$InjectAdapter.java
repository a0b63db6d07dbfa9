package com.adobe.dpspubs.inspire.operation.download;

import com.adobe.dpspubs.inspire.operation.OperationBucket;
import com.adobe.dpspubs.inspire.operation.OperationFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<SharedResourcesDownloadOperationBucket>} implementation which satisfies
 * Dagger's required API contracts.
 */
public final class SharedResourcesDownloadOperationBucket$$InjectAdapter extends Binding<SharedResourcesDownloadOperationBucket> implements MembersInjector<SharedResourcesDownloadOperationBucket> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<OperationBucket> supertype;

  public SharedResourcesDownloadOperationBucket$$InjectAdapter() {
    // With a null provide key, this binding only injects fields into a bucket constructed
    // elsewhere.
    super(null, "members/com.adobe.dpspubs.inspire.operation.download.SharedResourcesDownloadOperationBucket", false, SharedResourcesDownloadOperationBucket.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.operation.OperationFactory", SharedResourcesDownloadOperationBucket.class, getClass().getClassLoader());
    // The "members/" key also pulls in the fields OperationBucket itself marks for injection.
    supertype = (Binding<OperationBucket>) linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.OperationBucket", SharedResourcesDownloadOperationBucket.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are listed so the linker resolves them before injectMembers is called.
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying its dependencies.
   */
  @Override
  public void injectMembers(SharedResourcesDownloadOperationBucket object) {
    // The subclass field is set first, and the supertype then fills the inherited fields.
    object._operationFactory = _operationFactory.get();
    supertype.injectMembers(object);
  }

}
