/*
 * Builds PaywallDialogFragment instances for Dagger and fills the fragment's four package-private
 * @Inject fields. The linker must call attach first, because it resolves the binding for each
 * dependency by its fully qualified type name. getDependencies reports those bindings as
 * members-injection dependencies. injectMembers then assigns each field from its binding's get(),
 * and get() creates a fragment through its no-argument constructor and runs the same injection.
 * The injected types are ViewFactory, AuthenticationModel, EntitlementService and DatabaseUtils.
 */
package com.adobe.dpspubs.inspire.collectionview.paywall;

import com.adobe.dpspubs.inspire.auth.AuthenticationModel;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.utils.DatabaseUtils;
import com.adobe.dpspubs.inspire.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding from dagger to constructor injection for
 * {@link PaywallDialogFragment}
 */
public final class PaywallDialogFragment$$InjectAdapter extends Binding<PaywallDialogFragment>
    implements MembersInjector<PaywallDialogFragment>, Provider<PaywallDialogFragment> {
  /**
   * Each field stays null until attach runs, and injectMembers relies on all four being set.
   */
  private Binding<ViewFactory> _viewFactory;
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<EntitlementService> _entitlementService;
  private Binding<DatabaseUtils> _databaseUtils;

  /**
   * Creates a new binding from dagger to constructor injection for
   * {@link PaywallDialogFragment}
   */
  public PaywallDialogFragment$$InjectAdapter() {
    // The first key is used to provide the fragment and the second to inject its members. The
    // false flag marks this binding as not a singleton, so each get() builds a new fragment.
    super("com.adobe.dpspubs.inspire.collectionview.paywall.PaywallDialogFragment", "members/com.adobe.dpspubs.inspire.collectionview.paywall.PaywallDialogFragment", false, PaywallDialogFragment.class);
  }

  /**
   * Links the bindings together.
   */
  @Override
  public void attach(Linker linker) {
    // Each request names the dependency by its fully qualified class name and passes the fragment
    // class as the one requiring it.
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.factories.ViewFactory", PaywallDialogFragment.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.adobe.dpspubs.inspire.auth.AuthenticationModel", PaywallDialogFragment.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dpspubs.inspire.entitlement.EntitlementService", PaywallDialogFragment.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.DatabaseUtils", PaywallDialogFragment.class, getClass().getClassLoader());
  }

  /**
   * Adds the dependencies of this binding to the given set.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go into the members-injection set and none into the get set, because the fragment
    // takes no constructor arguments and receives its values only through fields.
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_databaseUtils);
  }

  /**
   * Returns {@link PaywallDialogFragment} with fields injected.
   */
  @Override
  public PaywallDialogFragment get() {
    // Creates the fragment through its public no-argument constructor and then injects it, so the
    // returned instance has all four fields set.
    PaywallDialogFragment result = new PaywallDialogFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the parameter's dependencies as annotated on {@link PaywallDialogFragment}.
   */
  @Override
  public void injectMembers(PaywallDialogFragment object) {
    // The fields are package-private, so this adapter in the same package can assign them
    // directly. Which instance each get() returns is up to the linked binding.
    object._viewFactory = _viewFactory.get();
    object._authenticationModel = _authenticationModel.get();
    object._entitlementService = _entitlementService.get();
    object._databaseUtils = _databaseUtils.get();
  }
}
