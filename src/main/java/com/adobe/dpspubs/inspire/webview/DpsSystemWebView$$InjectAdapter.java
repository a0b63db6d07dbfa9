/*
 * Dagger members injector for the web view below: it only fills fields of an instance that already
 * exists and never creates one. The linker calls attach to look up one binding per injected field,
 * plus the parent type's members binding. getDependencies reports those bindings for graph
 * validation, and injectMembers then copies each binding's value into the matching field. attach
 * must run before injectMembers, because the binding fields stay null until then.
 */
package com.adobe.dpspubs.inspire.webview;

import com.adobe.dpspubs.inspire.collectionview.gesture.DpsGestureDetector;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.adobe.dpspubs.inspire.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import org.apache.cordova.engine.SystemWebView;

public final class DpsSystemWebView$$InjectAdapter extends Binding<DpsSystemWebView> implements MembersInjector<DpsSystemWebView> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<DpsGestureDetector> _centralGestureDetector;
  private Binding<BackgroundExecutor> _backgroundExecutor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<WebViewUtils> _webViewUtils;
  private Binding<SystemWebView> supertype;

  /**
   * The null provide key means this binding offers no way to construct the type, only the members
   * key. The false marks it as not a singleton, and the class is recorded as the requirer for
   * error reporting.
   */
  public DpsSystemWebView$$InjectAdapter() {
    super(null, "members/com.adobe.dpspubs.inspire.webview.DpsSystemWebView", false, com.adobe.dpspubs.inspire.webview.DpsSystemWebView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request is keyed by the fully qualified type name, with the web view class as requirer
    // and this adapter's class loader used to find the matching adapter.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.signal.SignalFactory", com.adobe.dpspubs.inspire.webview.DpsSystemWebView.class, getClass().getClassLoader());
    _centralGestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.gesture.DpsGestureDetector", com.adobe.dpspubs.inspire.webview.DpsSystemWebView.class, getClass().getClassLoader());
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", com.adobe.dpspubs.inspire.webview.DpsSystemWebView.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.NetworkUtils", com.adobe.dpspubs.inspire.webview.DpsSystemWebView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils", com.adobe.dpspubs.inspire.webview.DpsSystemWebView.class, getClass().getClassLoader());
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.web.WebViewUtils", com.adobe.dpspubs.inspire.webview.DpsSystemWebView.class, getClass().getClassLoader());
    // The parent's members are requested by its members key; the trailing flags let the parent
    // have no injectable members and mark the binding as a library binding.
    supertype = (Binding<SystemWebView>) linker.requestBinding("members/org.apache.cordova.engine.SystemWebView", com.adobe.dpspubs.inspire.webview.DpsSystemWebView.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members-injection set and none into the get set, since injecting
    // this type only fills fields and never constructs anything.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_centralGestureDetector);
    injectMembersBindings.add(_backgroundExecutor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_webViewUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(com.adobe.dpspubs.inspire.webview.DpsSystemWebView object) {
    // Fields are set in declaration order from each binding's get; the parent's members are
    // injected last, after this class's own fields.
    object._signalFactory = _signalFactory.get();
    object._centralGestureDetector = _centralGestureDetector.get();
    object._backgroundExecutor = _backgroundExecutor.get();
    object._networkUtils = _networkUtils.get();
    object._threadUtils = _threadUtils.get();
    object._webViewUtils = _webViewUtils.get();
    supertype.injectMembers(object);
  }

}
