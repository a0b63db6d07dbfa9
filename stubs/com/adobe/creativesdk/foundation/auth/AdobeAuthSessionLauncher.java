/*
 * Stand-in for the sign-in service SDK's login request: the activity that asks and the request
 * code its answer carries.
 */
package com.adobe.creativesdk.foundation.auth;

import android.app.Activity;

/**
 * Carries the activity and request code that the stub AdobeAuthManager.login uses to open the
 * sign-in screen for that activity's result.
 */
public class AdobeAuthSessionLauncher {
    private final Activity _activity;
    private final int _requestCode;

    private AdobeAuthSessionLauncher(Activity activity, int requestCode) {
        _activity = activity;
        _requestCode = requestCode;
    }

    public Activity getActivity() {
        return _activity;
    }

    public int getRequestCode() {
        return _requestCode;
    }

    public static class Builder {
        private Activity _activity;
        private int _requestCode;

        public Builder withActivity(Activity activity) {
            _activity = activity;
            return this;
        }

        public Builder withRequestCode(int requestCode) {
            _requestCode = requestCode;
            return this;
        }

        public AdobeAuthSessionLauncher build() {
            return new AdobeAuthSessionLauncher(_activity, _requestCode);
        }
    }
}
