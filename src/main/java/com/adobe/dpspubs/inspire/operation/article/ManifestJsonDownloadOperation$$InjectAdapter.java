/*
 * Dagger member injection for ManifestJsonDownloadOperation. attach requests the
 * EntitlementService binding and the AbstractArticleDownloadOperation members binding.
 * getDependencies declares both. injectMembers sets _entitlementService and then lets the parent
 * binding inject inherited fields. The bindings are null until attach runs.
 */
package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding support for classes annotated with @Inject.
 */
public final class ManifestJsonDownloadOperation$$InjectAdapter extends Binding<ManifestJsonDownloadOperation> implements MembersInjector<ManifestJsonDownloadOperation> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<AbstractArticleDownloadOperation> supertype;

  public ManifestJsonDownloadOperation$$InjectAdapter() {
    // The null provide key limits this binding to injecting members of instances that already
    // exist.
    super(null, "members/com.adobe.dpspubs.inspire.operation.article.ManifestJsonDownloadOperation", false, ManifestJsonDownloadOperation.class);
  }
  @Override public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.adobe.dpspubs.inspire.entitlement.EntitlementService", ManifestJsonDownloadOperation.class, getClass().getClassLoader());
    // The false flag accepts a parent class with no injections.
    supertype = (Binding<AbstractArticleDownloadOperation>)linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.article.AbstractArticleDownloadOperation", ManifestJsonDownloadOperation.class, getClass().getClassLoader(), false, true);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }
  @Override public void injectMembers(ManifestJsonDownloadOperation object) {
    object._entitlementService = _entitlementService.get();
    // Subclass field first, then parent injection.
    supertype.injectMembers(object);
  }
}
