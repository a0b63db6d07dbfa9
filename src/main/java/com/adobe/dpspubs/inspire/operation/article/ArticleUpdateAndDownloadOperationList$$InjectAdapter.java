/*
 * Dagger member injection for ArticleUpdateAndDownloadOperationList. attach asks the linker for
 * the ArticleViewUtils and OperationFactory bindings and for the members binding of OperationList.
 * getDependencies reports all three as member-injection dependencies. injectMembers fills the two
 * fields and then passes the object to the OperationList binding, so fields the parent class
 * injects are set as well. attach must run before injectMembers, because the three binding fields
 * stay null until then.
 */
package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewUtils;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.OperationList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding support for classes annotated with @Inject.
 */
public final class ArticleUpdateAndDownloadOperationList$$InjectAdapter extends Binding<ArticleUpdateAndDownloadOperationList> implements MembersInjector<ArticleUpdateAndDownloadOperationList> {
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<OperationFactory> _operationFactory;
  private Binding<OperationList> supertype;

  public ArticleUpdateAndDownloadOperationList$$InjectAdapter() {
    // The null first argument, the "members/" key and the false flag register this binding for
    // member injection only, not for creating instances and not as a singleton.
    super(null, "members/com.adobe.dpspubs.inspire.operation.article.ArticleUpdateAndDownloadOperationList", false, ArticleUpdateAndDownloadOperationList.class);
  }
  @Override public void attach(Linker linker) {
    _articleViewUtils = (Binding<ArticleViewUtils>)linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewUtils", ArticleUpdateAndDownloadOperationList.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>)linker.requestBinding("com.adobe.dpspubs.inspire.operation.OperationFactory", ArticleUpdateAndDownloadOperationList.class, getClass().getClassLoader());
    // This requests the parent's members binding, not an instance binding. The false flag accepts
    // a parent class that has no injected fields of its own.
    supertype = (Binding<OperationList>)linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.OperationList", ArticleUpdateAndDownloadOperationList.class, getClass().getClassLoader(), false, true);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }
  @Override public void injectMembers(ArticleUpdateAndDownloadOperationList object) {
    object._articleViewUtils = _articleViewUtils.get();
    object._operationFactory = _operationFactory.get();
    // Own fields are set first, then the parent's fields are set through its binding.
    supertype.injectMembers(object);
  }
}
