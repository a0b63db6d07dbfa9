/*
 * Dagger adapter that builds CollectionFragment and fills in its fields. attach looks up a binding
 * for each of the four injected fields by type key. getDependencies reports them as
 * members-injection dependencies. get creates the fragment with its no-argument constructor and
 * then sets each field from its binding. attach must run before get or injectMembers, because the
 * bindings start out null.
 */
package com.adobe.dpspubs.inspire.collectionview;

import com.adobe.dpspubs.inspire.analytics.AnalyticsTracker;
import com.adobe.dpspubs.inspire.collectionview.controller.CollectionViewUtils;
import com.adobe.dpspubs.inspire.collectionview.controller.ViewControllerFactory;
import com.adobe.dpspubs.inspire.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CollectionFragment$$InjectAdapter extends Binding<CollectionFragment> implements MembersInjector<CollectionFragment>, Provider<CollectionFragment> {
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<AnalyticsTracker> _analyticsTracker;
  private Binding<CollectionViewUtils> _collectionViewUtils;
  private Binding<SignalFactory> _signalFactory;

  public CollectionFragment$$InjectAdapter() {
    // The first key is for providing and the second for members injection. The false flag marks
    // the binding as not a singleton, so each get call returns a new fragment.
    super("com.adobe.dpspubs.inspire.collectionview.CollectionFragment", "members/com.adobe.dpspubs.inspire.collectionview.CollectionFragment", false, CollectionFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.controller.ViewControllerFactory", CollectionFragment.class, getClass().getClassLoader());
    _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.AnalyticsTracker", CollectionFragment.class, getClass().getClassLoader());
    _collectionViewUtils = (Binding<CollectionViewUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.controller.CollectionViewUtils", CollectionFragment.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.signal.SignalFactory", CollectionFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_analyticsTracker);
    injectMembersBindings.add(_collectionViewUtils);
    injectMembersBindings.add(_signalFactory);
  }

  @Override
  public CollectionFragment get() {
    CollectionFragment result = new CollectionFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CollectionFragment object) {
    // CollectionFragment declares these fields package-private, which lets this adapter in the
    // same package assign them directly. Each get call asks the binding again for a value.
    object._controllerFactory = _controllerFactory.get();
    object._analyticsTracker = _analyticsTracker.get();
    object._collectionViewUtils = _collectionViewUtils.get();
    object._signalFactory = _signalFactory.get();
  }
}
