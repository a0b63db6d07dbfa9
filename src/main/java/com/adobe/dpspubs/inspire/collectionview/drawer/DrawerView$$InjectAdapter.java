/*
 * Dagger members-injection binding that fills the injected service fields of an existing
 * DrawerView rather than constructing one. attach asks the linker for six bindings, each keyed by
 * the fully qualified service class name, and getDependencies reports them all as
 * members-injection dependencies. injectMembers then copies each binding's current value into the
 * matching DrawerView field, so attach must have run first or every binding field is still null.
 */
package com.adobe.dpspubs.inspire.collectionview.drawer;

import com.adobe.dpspubs.inspire.auth.AuthenticationModel;
import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DrawerView$$InjectAdapter extends Binding<DrawerView> implements MembersInjector<DrawerView> {
  private Binding<SettingsService> _settingsService;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SignalFactory> _signalFactory;
  private Binding<AuthenticationModel> _authModel;
  private Binding<ChromeCustomization> _chromeCustomization;

  public DrawerView$$InjectAdapter() {
    // The null provide key and false singleton flag mean this binding can only inject members of a
    // DrawerView created elsewhere, here by the view's own constructor.
    super(null, "members/com.adobe.dpspubs.inspire.collectionview.drawer.DrawerView", false, DrawerView.class);
  }

  @Override
  public void attach(Linker linker) {
    // DrawerView.class is passed as the requester so linker errors name the class that needs the
    // dependency.
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.adobe.dpspubs.inspire.configuration.SettingsService", DrawerView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils", DrawerView.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", DrawerView.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.adobe.dpspubs.inspire.signal.SignalFactory", DrawerView.class, getClass().getClassLoader());
    _authModel = (Binding<AuthenticationModel>)linker.requestBinding("com.adobe.dpspubs.inspire.auth.AuthenticationModel", DrawerView.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>)linker.requestBinding("com.adobe.dpspubs.inspire.chrome.ChromeCustomization", DrawerView.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These go into the members set, not the get set, because they feed field injection rather
    // than a constructor call.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_authModel);
    injectMembersBindings.add(_chromeCustomization);
  }

  @Override
  public void injectMembers(DrawerView object) {
    // Direct assignment works because DrawerView's injected fields are package-private and this
    // adapter is in the same package.
    object._settingsService = _settingsService.get();
    object._threadUtils = _threadUtils.get();
    object._executor = _executor.get();
    object._signalFactory = _signalFactory.get();
    object._authModel = _authModel.get();
    object._chromeCustomization = _chromeCustomization.get();
  }
}
