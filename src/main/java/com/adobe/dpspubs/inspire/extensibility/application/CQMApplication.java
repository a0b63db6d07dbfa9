/*
 * Exposes application details to JavaScript as a Cordova plugin: package id, version name, viewer
 * runtime version, the publication's sharing and search flags, and the push token. initialize
 * first lets the base class find the web view context, then injects _pushService from the
 * application graph. It then caches the current publication and the package info taken from the
 * collection activity. execute serves getApplicationInfo only once package info was cached.
 * watchApplicationInfo leaves its callback open with no result, and any other action is logged and
 * refused.
 */
package com.adobe.dpspubs.inspire.extensibility.application;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.extensibility.CQMCordovaPlugin;
import com.adobe.dpspubs.inspire.model.Publication;
import com.adobe.dpspubs.inspire.push.PushService;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application Plugin, provides application info (package, versions, publication
 * settings and push token) to JS
 */
public class CQMApplication extends CQMCordovaPlugin {
	
	/**
	 * Null when initialize had no web view context or the package lookup failed; in that case
	 * execute treats getApplicationInfo as unsupported.
	 */
	private PackageInfo _packageInfo = null;
	/**
	 * Holds the publication that getCurrent returned during initialize; execute reads its flags
	 * from this cached object.
	 */
	private Publication _publication = null;
    @Inject PushService _pushService;

    // Called during JS cordova plugin initialization
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // Fills _pushService from the application graph; execute reads it for the push token, so
        // this must finish before getApplicationInfo is served.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        if (_dpsWebViewContext != null) {
			CollectionContext collectionContext = _dpsWebViewContext.getCollectionContext();
			Activity collectionActivity = collectionContext.getActivity();
            _publication = collectionContext.getPublication().getCurrent();
			try {
				// Flags 0 asks for no extra package data, because versionName and
				// applicationInfo.packageName are all that execute reads.
				_packageInfo = collectionActivity.getPackageManager().getPackageInfo(collectionActivity.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION, "Failed to get package info.");
			}
		} else {
			DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION, "_dpsWebViewContext is NULL.");
		}
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Requires _packageInfo: when it is null, this request fails the check below too, reaches
        // the unsupported branch and returns false.
        if ("getApplicationInfo".equals(action) && _packageInfo != null) {
			DpsLog.v(DpsLogCategory.PLUGIN_APPLICATION, "getApplicationInfo is called");
            JSONObject appInfo = new JSONObject();
            appInfo.put("id", _packageInfo.applicationInfo.packageName);
            appInfo.put("version", _packageInfo.versionName);
            appInfo.put("runtimeVersion", MainApplication.getViewerVersion());
            // Both flags report false when no publication was cached, instead of throwing.
            appInfo.put("isSocialSharingEnabled", (_publication != null) && _publication.isSocialSharingEnabled());
            appInfo.put("isAppSearchEnabled", (_publication != null) && _publication.isSearchEnabled());
            appInfo.put("pushNotificationToken", _pushService.getGcmToken());
            callbackContext.success(appInfo);
			return true;
		}
        else if ("watchApplicationInfo".equals(action)) {
			DpsLog.v(DpsLogCategory.PLUGIN_APPLICATION, "watchApplicationInfo is called");
			// Keep the callback open without sending a result
			PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
			pluginResult.setKeepCallback(true);
			callbackContext.sendPluginResult(pluginResult);
			return true;
		}
		else {
			DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION, "Unsupported method: %s", action);
            // Returning false tells Cordova the action was not handled, and Cordova reports that
            // to JavaScript as an invalid action.
            return false;
        }
    }
}
