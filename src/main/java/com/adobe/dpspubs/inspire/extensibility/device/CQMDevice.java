package com.adobe.dpspubs.inspire.extensibility.device;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.extensibility.CQMCordovaPlugin;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Cordova plugin that supports the following plugin method calls: getDeviceInfo
 */
public class CQMDevice extends CQMCordovaPlugin {

    /**
     * Executes the plugin request and returns a PluginResult.
     *
     * @param action          The action to execute.
     * @param args            The exec() arguments, wrapped with some Cordova metadata in a JSONArray.
     * @param callbackContext The callback id used when calling back into JavaScript.
     * @return A Boolean indicating whether the action was valid.
     * @throws JSONException
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Any action other than getDeviceInfo returns false, which Cordova reports to JavaScript
        // as an invalid action.
        boolean valid = false;

        // Handle method invocation
        if ("getDeviceInfo".equals(action)) {
            JSONObject json = new JSONObject();
            // Only two classes are reported, so any device that is not a tablet is reported as a
            // phone.
            json.put("class", MainApplication.isTablet() ? "Tablet" : "Phone");

            callbackContext.success(json);

            valid = true;
        }

        return valid;
    }

}
