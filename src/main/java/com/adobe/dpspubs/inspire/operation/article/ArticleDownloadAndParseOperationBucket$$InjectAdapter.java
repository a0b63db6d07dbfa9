/*
 * Fills the injected fields of an ArticleDownloadAndParseOperationBucket. attach links the
 * OperationFactory and OperationBucket's members binding, getDependencies reports both, and
 * injectMembers sets the factory field, then hands the object to the superclass binding. The
 * fields are only usable after the Linker has called attach.
 */
package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.operation.OperationBucket;
import com.adobe.dpspubs.inspire.operation.OperationFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for fields and members on ArticleDownloadAndParseOperationBucket objects. Dagger uses
 * this binding to perform injection on fields and members - it's not
 * needed by user code directly.
 */
public final class ArticleDownloadAndParseOperationBucket$$InjectAdapter extends Binding<ArticleDownloadAndParseOperationBucket> 
    implements MembersInjector<ArticleDownloadAndParseOperationBucket> {
    private Binding<OperationFactory> _operationFactory;
	private Binding<OperationBucket> supertype;

  public ArticleDownloadAndParseOperationBucket$$InjectAdapter() {
	    // The null provide key keeps this binding to injecting existing instances. Buckets are
	    // built with their own constructor.
	    super(null, "members/com.adobe.dpspubs.inspire.operation.article.ArticleDownloadAndParseOperationBucket", false, ArticleDownloadAndParseOperationBucket.class);
  }

  @Override public void attach(Linker linker) {
	  _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.operation.OperationFactory", ArticleDownloadAndParseOperationBucket.class, getClass().getClassLoader());
	  supertype = (Binding<OperationBucket>) linker.requestBinding(
		        "members/com.adobe.dpspubs.inspire.operation.OperationBucket", ArticleDownloadAndParseOperationBucket.class,
		        getClass().getClassLoader(), false, true);
  }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
       // Both bindings count as members-injection dependencies, because nothing is constructed
       // here.
       injectMembersBindings.add(_operationFactory);
       injectMembersBindings.add(supertype);
    }
    
  @Override public void injectMembers(ArticleDownloadAndParseOperationBucket object) {
	  object._operationFactory = _operationFactory.get();
    // The superclass's injected fields are filled after this class's own field.
    supertype.injectMembers(object);
  }
}
