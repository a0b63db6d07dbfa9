/*
 * Extends Cordova's web view contract with load and unload, pause and resume, layout and
 * scroll-listener operations, which DpsAbstractWebView calls on the view it holds.
 */
package com.adobe.dpspubs.inspire.webview;

import android.view.ViewGroup;

import org.apache.cordova.CordovaWebView;

public interface DpsCordovaWebView extends CordovaWebView
{
  void addScrollListener(DpsAbstractWebView.ScrollListener scrollListener);

  void removeScrollListener(DpsAbstractWebView.ScrollListener scrollListener);

  /**
   * Returns whether the load was accepted, and DpsAbstractWebView stores this as its
   * load-requested flag.
   */
  boolean loadContent(String url);

  void unloadContent();

  void onResume();

  void onPause();

  void setLayoutParams(ViewGroup.LayoutParams layoutParams);

  DpsSystemWebViewClient getWebViewClient();
}
