/*
 * Adds to Cordova's web view engine contract the same operations that DpsCordovaWebView declares,
 * matching its signatures method for method.
 */
package com.adobe.dpspubs.inspire.webview;

import android.view.ViewGroup;

import org.apache.cordova.CordovaWebViewEngine;

public interface DpsCordovaWebViewEngine extends CordovaWebViewEngine
{
  void addScrollListener(DpsAbstractWebView.ScrollListener scrollListener);

  void removeScrollListener(DpsAbstractWebView.ScrollListener scrollListener);

  /**
   * Returns whether the load request was accepted.
   */
  boolean loadContent(String url);

  void unloadContent();

  void onResume();

  void onPause();

  void setLayoutParams(ViewGroup.LayoutParams layoutParams);

  DpsSystemWebViewClient getWebViewClient();
}
