/*
 * Serves as a base for Cordova plugins that need the viewer's web view context. initialize fetches
 * the context from the web view when that view is a DpsSystemWebView; otherwise it logs an error
 * and leaves the context unset.
 */
package com.adobe.dpspubs.inspire.extensibility;

import android.view.View;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.webview.DpsSystemWebView;
import com.adobe.dpspubs.inspire.webview.DpsWebViewContext;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class CQMCordovaPlugin extends CordovaPlugin {

	/**
	 * Null until initialize finds a DpsSystemWebView, and it stays null otherwise, so subclasses
	 * must check it before use.
	 */
	protected DpsWebViewContext _dpsWebViewContext = null;

	// Called during JS cordova plugin initialization
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		View view = webView.getView();
		if (view instanceof DpsSystemWebView) {
			_dpsWebViewContext = ((DpsSystemWebView)view).getDpsWebViewContext();
		}
		else {
			DpsLog.e(DpsLogCategory.PLUGIN, "Expected CordovaWebView.getView() to return a DpsSystemWebView. Instead it returned %s", view);
        }
	}
}
