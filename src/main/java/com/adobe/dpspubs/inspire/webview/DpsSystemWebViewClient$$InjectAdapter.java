/*
 * Injects the six collaborators of a DpsSystemWebViewClient through Dagger's object graph. The
 * linker calls attach first. It resolves a binding for each field by its type key, plus a
 * members-only binding for the Cordova SystemWebViewClient superclass. getDependencies then
 * reports all seven so Dagger can link them. injectMembers assigns each field from its binding and
 * passes the same object to the superclass binding. The calls must run in that order, because
 * injectMembers dereferences the bindings that attach sets.
 */
package com.adobe.dpspubs.inspire.webview;

import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.ExtensibilityUtils;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.SharedResourceUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import org.apache.cordova.engine.SystemWebViewClient;

/**
 * A {@code dagger.MembersInjector} implementation for the field-injected members
 * of class {@link com.adobe.dpspubs.inspire.webview.DpsSystemWebViewClient
 * com.adobe.dpspubs.inspire.webview.DpsSystemWebViewClient}.  This is a generated
 * class, any changes you make will be ignored by Dagger.
 */
public final class DpsSystemWebViewClient$$InjectAdapter extends Binding<DpsSystemWebViewClient> implements MembersInjector<DpsSystemWebViewClient> {
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<DpsPluginJSInterceptor> _dpsPluginJSInterceptor;
  private Binding<ExtensibilityUtils> _extensibilityUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SystemWebViewClient> supertype;

  public DpsSystemWebViewClient$$InjectAdapter() {
    // The null provide key and the "members/" key make this a members-only binding: it fills the
    // fields of an existing instance and never constructs one, and false marks it as not a
    // singleton.
    super(null, "members/com.adobe.dpspubs.inspire.webview.DpsSystemWebViewClient", false, com.adobe.dpspubs.inspire.webview.DpsSystemWebViewClient.class);
  }

  /**
   * Used internally to link dependencies.
   */
  @Override
  public void attach(Linker linker) {
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.NetworkUtils", DpsSystemWebViewClient.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.SharedResourceUtils", DpsSystemWebViewClient.class, getClass().getClassLoader());
    _dpsPluginJSInterceptor = (Binding<DpsPluginJSInterceptor>) linker.requestBinding("com.adobe.dpspubs.inspire.webview.DpsPluginJSInterceptor", DpsSystemWebViewClient.class, getClass().getClassLoader());
    _extensibilityUtils = (Binding<ExtensibilityUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.ExtensibilityUtils", DpsSystemWebViewClient.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils", DpsSystemWebViewClient.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.DeviceUtils", DpsSystemWebViewClient.class, getClass().getClassLoader());
    // The two extra flags are mustHaveInjections=false and library=true, so the superclass binding
    // still resolves when SystemWebViewClient declares no @Inject members.
    supertype = (Binding<SystemWebViewClient>) linker.requestBinding("members/org.apache.cordova.engine.SystemWebViewClient", DpsSystemWebViewClient.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to provide dependencies and recursively inject members.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven bindings go into the members set and none into the get set, because this binding
    // only injects fields and has no constructor dependencies.
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(_dpsPluginJSInterceptor);
    injectMembersBindings.add(_extensibilityUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any {@code @Inject}ed fields in the given instance.
   */
  @Override
  public void injectMembers(DpsSystemWebViewClient object) {
    // Each get() asks the linked binding for an instance; the target fields have no access
    // modifier, so this adapter must stay in the same package to assign them.
    object._networkUtils = _networkUtils.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    object._dpsPluginJSInterceptor = _dpsPluginJSInterceptor.get();
    object._extensibilityUtils = _extensibilityUtils.get();
    object._threadUtils = _threadUtils.get();
    object._deviceUtils = _deviceUtils.get();
    // Superclass members are injected last, after this class's own fields are set.
    supertype.injectMembers(object);
  }
}
