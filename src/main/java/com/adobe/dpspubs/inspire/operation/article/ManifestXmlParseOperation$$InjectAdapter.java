package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding will be created for ManifestXmlParseOperation to define how to inject an instance of this class.
 */
public final class ManifestXmlParseOperation$$InjectAdapter extends Binding<ManifestXmlParseOperation> implements MembersInjector<ManifestXmlParseOperation> {
  private Binding<PurgeManager> _purgeManager;
  private Binding<Operation> supertype;

  public ManifestXmlParseOperation$$InjectAdapter() {
    super(null, "members/com.adobe.dpspubs.inspire.operation.article.ManifestXmlParseOperation", false, ManifestXmlParseOperation.class);
  }

  /** Used internally to link bindings/providers together at runtime. */
  @Override
  public void attach(Linker linker) {
    // The key is the fully qualified type name and must match the type of the _purgeManager field.
    _purgeManager = (Binding<PurgeManager>)linker.requestBinding("com.adobe.dpspubs.inspire.operation.purge.PurgeManager", ManifestXmlParseOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>)linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.Operation", ManifestXmlParseOperation.class, getClass().getClassLoader(), false, true);
  }

  /** Used internally get the dependencies of this binding */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(supertype);
  }

  /** Injects any {@code @Inject} annotated fields in the given instance. */
  @Override
  public void injectMembers(ManifestXmlParseOperation object) {
    // The subclass field is set first. The Operation members are injected afterwards through the
    // supertype binding.
    object._purgeManager = _purgeManager.get();
    supertype.injectMembers(object);
  }
}
