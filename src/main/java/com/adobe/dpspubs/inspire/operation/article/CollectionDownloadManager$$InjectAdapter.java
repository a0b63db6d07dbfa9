/*
 * Dagger member injection for CollectionDownloadManager. attach requests the OperationFactory,
 * ThreadUtils and BackgroundExecutor bindings plus the members binding of the parent
 * AbstractEntityDownloadManager. getDependencies lists all four as member-injection dependencies.
 * injectMembers assigns the three fields from their bindings and then forwards the object to the
 * parent binding, so the parent's injected fields are filled too. Because attach is what populates
 * the binding fields, it has to precede any injectMembers call.
 */
package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding support for classes annotated with @Inject.
 */
public final class CollectionDownloadManager$$InjectAdapter extends Binding<CollectionDownloadManager> implements MembersInjector<CollectionDownloadManager> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<BackgroundExecutor> _executor;
  /**
   * This holds the parent's members binding. It injects the fields AbstractEntityDownloadManager
   * declares, not a provided instance.
   */
  private Binding<AbstractEntityDownloadManager> supertype;

  public CollectionDownloadManager$$InjectAdapter() {
    // With a null provide key, this binding cannot construct a CollectionDownloadManager. It only
    // injects an existing one and is not a singleton.
    super(null, "members/com.adobe.dpspubs.inspire.operation.article.CollectionDownloadManager", false, CollectionDownloadManager.class);
  }
  @Override public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>)linker.requestBinding("com.adobe.dpspubs.inspire.operation.OperationFactory", CollectionDownloadManager.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils", CollectionDownloadManager.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", CollectionDownloadManager.class, getClass().getClassLoader());
    // The false flag allows the parent to have no injected fields without an error.
    supertype = (Binding<AbstractEntityDownloadManager>)linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.article.AbstractEntityDownloadManager", CollectionDownloadManager.class, getClass().getClassLoader(), false, true);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(supertype);
  }
  @Override public void injectMembers(CollectionDownloadManager object) {
    object._operationFactory = _operationFactory.get();
    object._threadUtils = _threadUtils.get();
    object._executor = _executor.get();
    // The parent's fields are injected only after the three subclass fields are set.
    supertype.injectMembers(object);
  }
}
