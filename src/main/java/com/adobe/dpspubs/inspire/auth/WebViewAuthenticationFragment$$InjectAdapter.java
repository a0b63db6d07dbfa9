/*
 * Supplies WebViewAuthenticationFragment instances to a Dagger object graph and fills their eight
 * injected fields. attach resolves each dependency binding through the Linker by its key string,
 * and getDependencies reports all eight as members-injection dependencies. get and injectMembers
 * then read each binding and assign the result to the fragment field of the same name. The binding
 * fields are null until attach runs, so linking must come before any get or injectMembers call.
 */
package com.adobe.dpspubs.inspire.auth;

import com.adobe.dpspubs.inspire.analytics.AnalyticsTracker;
import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.FontUtils;
import com.adobe.dpspubs.inspire.utils.HttpUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class WebViewAuthenticationFragment$$InjectAdapter extends Binding<WebViewAuthenticationFragment> implements MembersInjector<WebViewAuthenticationFragment>, Provider<WebViewAuthenticationFragment> {
  /**
   * Each binding field is assigned once in attach and read again on every injectMembers call.
   */
  private Binding<EntitlementService> _entitlementService;

  private Binding<DeviceUtils> _deviceUtils;

  private Binding<AnalyticsTracker> _analyticsTracker;

  private Binding<WebViewUtils> _webViewUtils;

  private Binding<BackgroundExecutor> _executor;

  private Binding<HttpUtils> _httpUtils;

  private Binding<ChromeCustomization> _chromeCustomization;

  private Binding<FontUtils> _fontUtils;

  public WebViewAuthenticationFragment$$InjectAdapter() {
    // The provide key is the fully qualified class name and the members key is that name with a
    // "members/" prefix. The false flag means no singleton, so every get() builds a new dialog
    // fragment.
    super("com.adobe.dpspubs.inspire.auth.WebViewAuthenticationFragment", "members/com.adobe.dpspubs.inspire.auth.WebViewAuthenticationFragment", false, WebViewAuthenticationFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each request passes the dependency key, the fragment class as the requiring type and this
    // adapter's class loader. The casts are unchecked.
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dpspubs.inspire.entitlement.EntitlementService", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.DeviceUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.AnalyticsTracker", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.web.WebViewUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.HttpUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.adobe.dpspubs.inspire.chrome.ChromeCustomization", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.FontUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only injectMembersBindings is filled, because the fragment takes no constructor arguments.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_analyticsTracker);
    injectMembersBindings.add(_webViewUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_fontUtils);
  }

  @Override
  public WebViewAuthenticationFragment get() {
    // The fragment's own constructor also asks the application graph to inject it, before
    // injectMembers runs here.
    WebViewAuthenticationFragment result = new WebViewAuthenticationFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(WebViewAuthenticationFragment object) {
    // Fields are written directly and need package visibility. Their order matches attach, but no
    // assignment depends on another.
    object._entitlementService = _entitlementService.get();
    object._deviceUtils = _deviceUtils.get();
    object._analyticsTracker = _analyticsTracker.get();
    object._webViewUtils = _webViewUtils.get();
    object._executor = _executor.get();
    object._httpUtils = _httpUtils.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._fontUtils = _fontUtils.get();
  }
}
