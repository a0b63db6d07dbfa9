/*
 * Dagger member-injection binding that fills the three @Inject fields of
 * AbstractEntityViewController. attach must run first, because it asks the linker for bindings
 * keyed by the fully qualified type names of AuthenticationModel, PreferencesService and
 * ChromeCustomization. getDependencies then reports those three bindings as members-injection
 * dependencies, and injectMembers copies each binding's get() result into the matching field of an
 * existing controller instance.
 */
package com.adobe.dpspubs.inspire.collectionview.controller;

import com.adobe.dpspubs.inspire.auth.AuthenticationModel;
import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AbstractEntityViewController$$InjectAdapter extends Binding<AbstractEntityViewController> implements MembersInjector<AbstractEntityViewController> {
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<PreferencesService> _preferencesService;
  private Binding<ChromeCustomization> _chromeCustomization;

  public AbstractEntityViewController$$InjectAdapter() {
    // A null provide key with a members/ key means this binding only injects into instances
    // created elsewhere and never constructs one, which an abstract class needs; false marks it
    // non-singleton.
    super(null, "members/com.adobe.dpspubs.inspire.collectionview.controller.AbstractEntityViewController", false, AbstractEntityViewController.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _authenticationModel = (Binding<AuthenticationModel>)linker.requestBinding("com.adobe.dpspubs.inspire.auth.AuthenticationModel", AbstractEntityViewController.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>)linker.requestBinding("com.adobe.dpspubs.inspire.utils.PreferencesService", AbstractEntityViewController.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>)linker.requestBinding("com.adobe.dpspubs.inspire.chrome.ChromeCustomization", AbstractEntityViewController.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_chromeCustomization);
  }

  /**
   * Relies on the bindings set in attach, so it is only valid after linking; the target fields are
   * package-private, which lets this class in the same package assign them directly.
   */
  @Override public void injectMembers(AbstractEntityViewController object) {
    object._authenticationModel = _authenticationModel.get();
    object._preferencesService = _preferencesService.get();
    object._chromeCustomization = _chromeCustomization.get();
  }
}
