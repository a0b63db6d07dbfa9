/*
 * Supplies NativeAuthenticationFragment instances to a Dagger object graph and fills their nine
 * injected fields. The Linker calls attach to resolve each dependency binding by its key string,
 * then getDependencies to learn that all of them are members-injection dependencies. After that,
 * get builds a fragment and injectMembers copies one value from each binding into the matching
 * fragment field. Because the binding fields stay null until attach has run, get and injectMembers
 * only work after linking.
 */
package com.adobe.dpspubs.inspire.auth;

import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.utils.ExternalIntentHandler;
import com.adobe.dpspubs.inspire.utils.FontUtils;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class NativeAuthenticationFragment$$InjectAdapter extends Binding<NativeAuthenticationFragment> implements MembersInjector<NativeAuthenticationFragment>, Provider<NativeAuthenticationFragment> {
  /**
   * Each binding field is null until attach assigns it, and is read on every injectMembers call.
   */
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;

  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;

  private Binding<NetworkUtils> _networkUtils;

  private Binding<ExternalIntentHandler> _externalIntentHandler;

  private Binding<AuthenticationModel> _authenticationModel;

  private Binding<EntitlementService> _entitlementService;

  private Binding<SettingsService> _settingsService;

  private Binding<ChromeCustomization> _chromeCustomization;

  private Binding<FontUtils> _fontUtils;

  public NativeAuthenticationFragment$$InjectAdapter() {
    // The first key is the fully qualified class name and the second is the same name prefixed
    // with "members/". The false flag marks the binding as not a singleton, so each get() call
    // builds a new fragment.
    super("com.adobe.dpspubs.inspire.auth.NativeAuthenticationFragment", "members/com.adobe.dpspubs.inspire.auth.NativeAuthenticationFragment", false, NativeAuthenticationFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each request names the dependency by its key string and passes the fragment class as the
    // requiring type. The adapter's own class loader is used to find the dependency's binding. The
    // cast is unchecked, so a key that resolves to another type fails only when the value is
    // assigned in injectMembers.
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.auth.AuthenticationHandlerFactory", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.auth.AuthProgressDialogFactory", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.NetworkUtils", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.ExternalIntentHandler", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.adobe.dpspubs.inspire.auth.AuthenticationModel", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dpspubs.inspire.entitlement.EntitlementService", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dpspubs.inspire.configuration.SettingsService", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.adobe.dpspubs.inspire.chrome.ChromeCustomization", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.FontUtils", NativeAuthenticationFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into injectMembersBindings and none into getBindings, because the
    // fragment is built with its no-argument constructor and takes nothing through constructor
    // parameters.
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_authProgressDialogFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_fontUtils);
  }

  @Override
  public NativeAuthenticationFragment get() {
    // The instance is created with the plain constructor and then filled field by field, so its
    // fields are only complete once injectMembers returns.
    NativeAuthenticationFragment result = new NativeAuthenticationFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(NativeAuthenticationFragment object) {
    // Fields are assigned directly, which needs them to be visible from this package. Whether each
    // get() returns a shared or a new object depends on that dependency's own binding.
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._networkUtils = _networkUtils.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._authenticationModel = _authenticationModel.get();
    object._entitlementService = _entitlementService.get();
    object._settingsService = _settingsService.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._fontUtils = _fontUtils.get();
  }
}
