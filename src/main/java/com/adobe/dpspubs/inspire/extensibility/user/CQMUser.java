/*
 * Exposes the signed-in user to JavaScript as a Cordova plugin: execute dispatches on the action
 * name, answering some calls at once and deferring others. The watchUserInfo callback and a
 * pending signOut callback are stored in fields. The entitlement change handler later fills them,
 * pushing updates to the watcher and completing the sign-out. The handler is registered in
 * initialize and removed in onDestroy. refreshSignIn and setAuthToken share one rate limit, kept
 * as recent call timestamps in a circular array.
 */
package com.adobe.dpspubs.inspire.extensibility.user;

import android.app.Activity;
import android.support.v4.util.CircularArray;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.ViewerExceptionCode;
import com.adobe.dpspubs.inspire.auth.AuthenticationModel;
import com.adobe.dpspubs.inspire.auth.AuthenticationProvider;
import com.adobe.dpspubs.inspire.auth.NativeAuthenticationFragment;
import com.adobe.dpspubs.inspire.auth.WebViewAuthenticationFragment;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.entitlement.EntitlementException;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.extensibility.CQMCordovaPlugin;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.Date;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Cordova plugin that supports the following plugin method calls: getUserInfo, watchUserInfo,
 * launchSignInUX, signOut, refreshSignIn, and setAuthToken.
 */
public class CQMUser extends CQMCordovaPlugin {

    /**
     * Integer codes passed to JavaScript through callbackContext.error; each is used by at least
     * one branch of execute.
     */
    private static final int UNKNOWN_ERROR = 0;
    private static final int INVALID_ARGUMENT_ERROR = 10;
    private static final int AUTHENTICATION_SUPPORT_ERROR = 11;
    private static final int INVALID_AUTHENTICATION_STATE = 12;
    private static final int NETWORK_ERROR = 41;
    private static final int QUOTA_EXCEEDED_ERROR = 42;
    private static final int UNAUTHORIZED = 43;

    /**
     * Together these allow at most 10 counted calls within any 60000 ms span, shared by
     * refreshSignIn and setAuthToken.
     */
    private static final int QUOTA_COUNT = 10;
    private static final int QUOTA_MS = 60000;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    AuthenticationModel _authenticationModel;

    @Inject
    EntitlementService _entitlementService;

    /**
     * Holds only the latest watchUserInfo caller; a new call replaces it, and the earlier callback
     * receives no further updates.
     */
    private CallbackContext _watchCallbackContext;
    /**
     * Created on the first quota check; newest timestamps sit at the front and the oldest at the
     * back.
     */
    private CircularArray<Long> _timestampStorage = null;
    /**
     * Non-null while a sign-out is waiting for the entitlement change; while set, further signOut
     * calls fail at once.
     */
    private CallbackContext _signOutCallbackContext = null;


    /**
     * Create a new CQMUser Cordova plugin.
     */
    public CQMUser() {
        // Fields are injected here, before Cordova calls initialize, so the handler registration
        // there can use _entitlementService.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Use this instead of onCreate()
     * Sets the context of the Command. This can then be used to do things like
     * get file paths associated with the Activity.
     *
     * @param cordova    The context of the main Cordova activity.
     * @param webView    The Cordova WebView in the main Cordova activity.
     */
    @Override
    public void initialize(final CordovaInterface cordova,
                           final CordovaWebView webView) {
        super.initialize(cordova, webView);
        _entitlementService.getChangedSignal().add(_authenticationChangedHandler);
    }

    /**
     * Every recognised action returns true, even when it reports an error through the callback.
     */
    @Override
    public boolean execute(final String action, final JSONArray args,
                           final CallbackContext callbackContext) throws JSONException {
        boolean valid = false;
        // Handle method invocation
        if ("getUserInfo".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "getUserInfo is called");

            JSONObject json = new JSONObject();
            if (_entitlementService.isAuthenticated()) {
                json.put("isAuthenticated", true);
                json.put("authToken", _entitlementService.getAssociatedToken());
            } else {
                json.put("isAuthenticated", false);
            }

            callbackContext.success(json);

            valid = true;
        } else if ("watchUserInfo".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "watchUserInfo is called");

            _watchCallbackContext = callbackContext;

            // NO_RESULT with keepCallback keeps the JavaScript callback open, so the handler can
            // later send OK results through it.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);

            valid = true;
        } else if ("launchSignInUX".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "launchSignInUX is called");

            // The offline check comes first, so an offline, already signed-in user gets
            // NETWORK_ERROR; success only means the dialog was shown, not that sign-in finished.
            if (_networkUtils.isOnline()) {
                if (!_authenticationModel.isSignedIn()) {
                    // Get current activity
                    Activity activity = MainApplication.getCurrentActivity();

                    // If the library is configured to use a WebView for authentication credentials
                    if (_entitlementService.isAuthenticationUsingWebView()) {
                        WebViewAuthenticationFragment.showAuthenticationDialog(activity);
                    }
                    // Otherwise the library is configured to gather authentication credentials
                    // through a native fragment.
                    else {
                        NativeAuthenticationFragment.showAuthenticationDialog(activity);
                    }

                    callbackContext.success();
                } else {
                    callbackContext.error(INVALID_AUTHENTICATION_STATE);
                }
            } else {
                callbackContext.error(NETWORK_ERROR);
            }

            valid = true;
        } else if ("signOut".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "signOut is called");

            // No result is sent here; success arrives later from the handler once isAuthenticated
            // changes to false.
            if (_authenticationModel.isSignedIn() && _signOutCallbackContext == null) {
                _signOutCallbackContext = callbackContext;
                _authenticationModel.signOut();
            } else {
                callbackContext.error(INVALID_AUTHENTICATION_STATE);
            }
            valid = true;
        } else if ("refreshSignIn".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "refreshSignIn is called");
            if (_networkUtils.isOnline()){
                try {
                    // Quota is checked only when online, so offline calls use none of it; a call
                    // that passes is recorded even if refreshAuthToken then throws IOException.
                    if (!isQuotaExceeded()){
                        _entitlementService.refreshAuthToken();
                        callbackContext.success();
                    }else{
                        callbackContext.error(QUOTA_EXCEEDED_ERROR);
                    }
                } catch (IOException e) {
                    callbackContext.error(NETWORK_ERROR);
                }
            } else {
                callbackContext.error(NETWORK_ERROR);
            }
            valid = true;
        } else if ("setAuthToken".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "setAuthToken is called");

            // A missing argument makes getString throw JSONException, which leaves execute without
            // calling the callback.
            String authToken = args.getString(0);
            // Checks run in order empty token, offline, quota, so only non-empty, online calls
            // count toward the quota.
            if (Strings.isNullOrEmpty(authToken)){
                callbackContext.error(INVALID_ARGUMENT_ERROR);
            }
            else if (!_networkUtils.isOnline()){
                callbackContext.error(NETWORK_ERROR);
            }
            else if (isQuotaExceeded()){
                callbackContext.error(QUOTA_EXCEEDED_ERROR);
            }
            else {
            try {
                _entitlementService.authenticateWithToken(authToken);
                callbackContext.success();
            } catch (IOException e) {
                callbackContext.error(NETWORK_ERROR);
            } catch (EntitlementException entEx) {
                // Maps the entitlement error codes to the plugin's own codes; NETWORK_UNAVAILABLE
                // shares NETWORK_ERROR with IOException.
                if  (entEx.getErrorCode() == ViewerExceptionCode.UNAUTHORIZED){
                    callbackContext.error(UNAUTHORIZED);
                }
                else if (entEx.getErrorCode() == ViewerExceptionCode.BAD_RESPONSE){
                    callbackContext.error(AUTHENTICATION_SUPPORT_ERROR);
                }
                else if (entEx.getErrorCode() == ViewerExceptionCode.UNKNOWN_ERROR){
                    callbackContext.error(UNKNOWN_ERROR);
                }
                else if (entEx.getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE){
                    callbackContext.error(NETWORK_ERROR);
                }
            }
            }
            valid = true;
        } else {
            // Returning false lets Cordova report the action as invalid.
            DpsLog.e(DpsLogCategory.PLUGIN_USER, "Unsupported method: %s", action);

            valid = false;
        }

        return valid;
    }

    /**
     * Called when the Activity is being destroyed (e.g. en route to a configuration change or permanently).
     */
    @Override
    public void onDestroy() {
        // Removes the handler added in initialize, so entitlement changes no longer reach this
        // destroyed plugin.
        _entitlementService.getChangedSignal().remove(_authenticationChangedHandler);
    }

    /**
     * Reacts to two property names and ignores all others. For isAuthenticated it sends the
     * strings "true" or "false", and for authTokenChanged a boolean; getUserInfo also sends a
     * boolean.
     */
    private final Signal.Handler<PropertyChange<AuthenticationProvider>> _authenticationChangedHandler = new Signal.Handler<PropertyChange<AuthenticationProvider>>() {
        @Override
        public void onDispatch(final PropertyChange<AuthenticationProvider> change) {
            try {
                JSONObject json = new JSONObject();

                boolean dispatchEventStatus = false;

                if (change.getPropertyName().equals("isAuthenticated")) {
                    if ((Boolean) change.getNewValue()) {
                        json.put("isAuthenticated", "true");
                        json.put("authToken", _entitlementService.getAssociatedToken());
                    } else {
                        json.put("isAuthenticated", "false");
                        json.put("authToken", "");
                        // Completes a signOut started in execute and clears the field so a later
                        // signOut is accepted.
                        if (_signOutCallbackContext != null) {
                            _signOutCallbackContext.success();
                            _signOutCallbackContext = null;
                        }
                    }
                    dispatchEventStatus = true;
                } else if (change.getPropertyName().equals("authTokenChanged")) {
                    json.put("isAuthenticated", _entitlementService.isAuthenticated());
                    json.put("authToken", change.getNewValue());
                    dispatchEventStatus = true;
                }

                // Sent with keepCallback so the watcher stays open for later changes; nothing is
                // sent when no watcher is registered.
                if (dispatchEventStatus) {
                    // Notify the watchUserInfo callback, if any, about the change
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, json);
                    pluginResult.setKeepCallback(true);
                    if(_watchCallbackContext != null){
                        _watchCallbackContext.sendPluginResult(pluginResult);
                    }
                }
            } catch (JSONException ex) {
                // A failed put is only logged, and the watcher gets no event for that change.
                DpsLog.w(DpsLogCategory.PLUGIN_USER, "JSONObject.put failed");
            }
        }
    };


    /**
     * Returns true, without recording, when 10 timestamps are stored and the oldest is under 60000
     * ms old. Otherwise it records the current time and returns false. Example: calls at 0, 1000,
     * ..., 9000 fill the array; a call at 30000 sees a span of 30000 and is refused. A call at
     * 61000 sees 61000, drops 0, stores 61000 and is allowed.
     */
    private boolean isQuotaExceeded(){
        Date currentTime = new Date();
        long timestamp = currentTime.getTime();

        // The first call only creates the array, then falls through to record its timestamp.
        if (_timestampStorage == null){
            _timestampStorage = new CircularArray<Long>();
        }
        else if (_timestampStorage.size() >= QUOTA_COUNT){
            // getLast is the oldest entry because each new timestamp goes in with addFirst.
            long oldestTimeStamp = _timestampStorage.getLast();
            long timeSpan = timestamp - oldestTimeStamp;
            if (timeSpan < QUOTA_MS){
                return true;
            }
            else{
                // Exactly one entry is dropped for the one added below, so the size stays at
                // QUOTA_COUNT once reached.
                _timestampStorage.popLast();
            }
        }
        _timestampStorage.addFirst(timestamp);
        return false;
    }


}
