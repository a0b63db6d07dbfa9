/*
 * Dagger binding that provides DpsPluginJSInterceptor as a singleton through its no-argument
 * constructor; with no dependencies it needs no attach or members injection.
 */
package com.adobe.dpspubs.inspire.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class DpsPluginJSInterceptor$$InjectAdapter extends Binding<DpsPluginJSInterceptor> implements Provider<DpsPluginJSInterceptor> {
  public DpsPluginJSInterceptor$$InjectAdapter() {
    super("com.adobe.dpspubs.inspire.webview.DpsPluginJSInterceptor", "members/com.adobe.dpspubs.inspire.webview.DpsPluginJSInterceptor", true, DpsPluginJSInterceptor.class);
  }

  @Override
  public DpsPluginJSInterceptor get() {
    DpsPluginJSInterceptor result = new DpsPluginJSInterceptor();
    return result;
  }
}
