/*
 * Performs field injection on ArticleAndOverlaysXmlParseOperation for Dagger. It never constructs
 * the operation: the provide key is null and the binding is not a singleton. attach resolves
 * LoggingService and the Operation members binding. injectMembers sets _loggingService and then
 * hands the object to the Operation injector, so inherited injected fields are filled too.
 */
package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.logging.LoggingService;
import com.adobe.dpspubs.inspire.operation.Operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ArticleAndOverlaysXmlParseOperation$$InjectAdapter extends Binding<ArticleAndOverlaysXmlParseOperation> implements MembersInjector<ArticleAndOverlaysXmlParseOperation> {
  private Binding<LoggingService> _loggingService;
  private Binding<Operation> supertype;

  public ArticleAndOverlaysXmlParseOperation$$InjectAdapter() {
    super(null, "members/com.adobe.dpspubs.inspire.operation.article.ArticleAndOverlaysXmlParseOperation", false, ArticleAndOverlaysXmlParseOperation.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.adobe.dpspubs.inspire.logging.LoggingService", ArticleAndOverlaysXmlParseOperation.class, getClass().getClassLoader());
    // The members/ key requests Operation's field injector rather than a provider of Operations.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.Operation", ArticleAndOverlaysXmlParseOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go into the members-injection set, because this binding injects fields and creates
    // nothing.
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ArticleAndOverlaysXmlParseOperation object) {
    object._loggingService = _loggingService.get();
    supertype.injectMembers(object);
  }

}
