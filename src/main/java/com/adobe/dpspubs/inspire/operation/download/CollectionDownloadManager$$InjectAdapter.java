/*
 * Injects the fields of a CollectionDownloadManager through the Dagger linker. attach resolves one
 * binding for each injected field, plus the members binding of AbstractEntityDownloadManager.
 * getDependencies reports all four of these as members-injection dependencies. injectMembers
 * copies each binding's value into the target's package-private fields and then hands the object
 * to the supertype binding. attach must run before injectMembers, because the binding fields stay
 * null until then.
 */
package com.adobe.dpspubs.inspire.operation.download;

import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of CollectionDownloadManager. Note that this
 * implements {@link MembersInjector} directly.
 */
public final class CollectionDownloadManager$$InjectAdapter extends Binding<CollectionDownloadManager>
implements MembersInjector<CollectionDownloadManager>
{
  private Binding<OperationFactory> _operationFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<AbstractEntityDownloadManager> supertype;

  public CollectionDownloadManager$$InjectAdapter()
  {
    // The null provide key and the false singleton flag make this a members-only binding. Its key
    // is "members/" followed by the class name.
    super(null, "members/com.adobe.dpspubs.inspire.operation.download.CollectionDownloadManager", false, CollectionDownloadManager.class);
  }

  @Override
  public void attach(Linker linker)
  {
    _operationFactory = (Binding<OperationFactory>)linker.requestBinding("com.adobe.dpspubs.inspire.operation.OperationFactory", CollectionDownloadManager.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils", CollectionDownloadManager.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", CollectionDownloadManager.class, getClass().getClassLoader());
    // The two extra flags relax the lookup for the superclass's members binding, unlike the plain
    // field lookups above.
    supertype = (Binding<AbstractEntityDownloadManager>)linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.download.AbstractEntityDownloadManager", CollectionDownloadManager.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(CollectionDownloadManager object)
  {
    object._operationFactory = _operationFactory.get();
    object._threadUtils = _threadUtils.get();
    object._executor = _executor.get();
    // The supertype runs after this class's own three fields, so fields declared in
    // AbstractEntityDownloadManager are filled as well.
    supertype.injectMembers(object);
  }
}
