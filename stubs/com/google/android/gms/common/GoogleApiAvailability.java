/*
 * Stand-in for the push service's availability check (Google Play services): it is always
 * available, so no error is ever resolvable and the error dialog only names the code.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability _instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return _instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS; the library's check reports missing or outdated Play services.
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Push service error " + errorCode).create();
    }
}
