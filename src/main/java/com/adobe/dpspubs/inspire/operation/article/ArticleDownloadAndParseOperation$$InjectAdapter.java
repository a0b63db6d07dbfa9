/*
 * Fills the injected fields of an ArticleDownloadAndParseOperation through Dagger's
 * members-injection protocol. attach asks the Linker for three bindings: the OperationFactory, the
 * BackgroundExecutor, and the members binding of AbstractArticleDownloadOperation. getDependencies
 * reports these bindings to Dagger, and injectMembers reads values from them. Because the fields
 * stay null until the Linker has called attach, injectMembers can only work after linking.
 */
package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for fields and members on ArticleDownloadAndParseOperation objects. Dagger uses
 * this binding to perform injection on fields and members - it's not
 * needed by user code directly.
 */
public final class ArticleDownloadAndParseOperation$$InjectAdapter extends Binding<ArticleDownloadAndParseOperation> 
    implements MembersInjector<ArticleDownloadAndParseOperation> {
	
	  private Binding<OperationFactory> _operationFactory;
	  private Binding<BackgroundExecutor> _executor;
	  private Binding<AbstractArticleDownloadOperation> supertype;

  public ArticleDownloadAndParseOperation$$InjectAdapter() {
	    // The null provide key and the "members/" key register this binding only for injecting an
	    // existing instance. It never constructs one.
	    super(null, "members/com.adobe.dpspubs.inspire.operation.article.ArticleDownloadAndParseOperation", false, ArticleDownloadAndParseOperation.class);
  }

  @Override public void attach(Linker linker) {
	    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.operation.OperationFactory", ArticleDownloadAndParseOperation.class, getClass().getClassLoader());
	    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", ArticleDownloadAndParseOperation.class, getClass().getClassLoader());
    // Requesting the superclass by its members key lets injectMembers hand the same object on, so
    // the fields declared in AbstractArticleDownloadOperation are filled as well.
    supertype = (Binding<AbstractArticleDownloadOperation>) linker.requestBinding(
        "members/com.adobe.dpspubs.inspire.operation.article.AbstractArticleDownloadOperation", ArticleDownloadAndParseOperation.class,
        getClass().getClassLoader(), false, true);
  }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
       // All three bindings go into the members-injection set and none into getBindings, because
       // this adapter only injects fields and never provides an instance.
       injectMembersBindings.add(_operationFactory);
       injectMembersBindings.add(_executor);
       injectMembersBindings.add(supertype);
    }
    
  @Override public void injectMembers(ArticleDownloadAndParseOperation object) {
    object._operationFactory = _operationFactory.get();
    object._executor = _executor.get();
    // This adapter's own two fields are set first, then the superclass's fields.
    supertype.injectMembers(object);
  }
}
