/*
 * Dagger member injection for ArticleUpdateOperationList. attach obtains the ArticleViewUtils
 * binding and the parent OperationList members binding, and getDependencies declares both.
 * injectMembers sets the _articleViewUtils field and then lets the parent binding inject inherited
 * fields. attach must run first, because the binding fields are null until then.
 */
package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewUtils;
import com.adobe.dpspubs.inspire.operation.OperationList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding support for classes annotated with @Inject.
 */
public final class ArticleUpdateOperationList$$InjectAdapter extends Binding<ArticleUpdateOperationList> implements MembersInjector<ArticleUpdateOperationList> {
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<OperationList> supertype;

  public ArticleUpdateOperationList$$InjectAdapter() {
    // The null first argument makes this a members-only binding that does not provide instances.
    super(null, "members/com.adobe.dpspubs.inspire.operation.article.ArticleUpdateOperationList", false, ArticleUpdateOperationList.class);
  }
  @Override public void attach(Linker linker) {
    _articleViewUtils = (Binding<ArticleViewUtils>)linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewUtils", ArticleUpdateOperationList.class, getClass().getClassLoader());
    // The false flag lets OperationList be accepted even if it declares no injections.
    supertype = (Binding<OperationList>)linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.OperationList", ArticleUpdateOperationList.class, getClass().getClassLoader(), false, true);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(supertype);
  }
  @Override public void injectMembers(ArticleUpdateOperationList object) {
    object._articleViewUtils = _articleViewUtils.get();
    // The parent's injection runs after the subclass field is assigned.
    supertype.injectMembers(object);
  }
}
