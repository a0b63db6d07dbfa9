package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.OperationList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code
 * com.adobe.dpspubs.inspire.operation.article.ArticleSharedResourcesDownloadOperationList}'s
 * members.
 *
 *  This class is private to Dagger so don't write code that depends on it.
 */
public final class ArticleSharedResourcesDownloadOperationList$$InjectAdapter extends Binding<ArticleSharedResourcesDownloadOperationList> implements MembersInjector<ArticleSharedResourcesDownloadOperationList> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<OperationList> supertype;

  public ArticleSharedResourcesDownloadOperationList$$InjectAdapter() {
    // Registered under a members-only key with no provider key. It fills fields of an existing
    // instance and does not construct one, matching the constructor taking plain arguments.
    super(null, "members/com.adobe.dpspubs.inspire.operation.article.ArticleSharedResourcesDownloadOperationList", false, ArticleSharedResourcesDownloadOperationList.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Looks up the factory by its fully qualified class name, so moving or renaming
    // OperationFactory requires this string to match.
    _operationFactory = (Binding<OperationFactory>)linker.requestBinding("com.adobe.dpspubs.inspire.operation.OperationFactory", ArticleSharedResourcesDownloadOperationList.class, getClass().getClassLoader());
    supertype = (Binding<OperationList>)linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.OperationList", ArticleSharedResourcesDownloadOperationList.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Returns the binding's member dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying its' dependencies.
   */
  @Override public void injectMembers(ArticleSharedResourcesDownloadOperationList object) {
    // Writes the field directly, which is why _operationFactory is package-visible and this
    // adapter lives in the same package. The subclass field is set before OperationList's members.
    object._operationFactory = _operationFactory.get();
    supertype.injectMembers(object);
  }

}
