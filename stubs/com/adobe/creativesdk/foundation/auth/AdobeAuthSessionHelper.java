/*
 * Stand-in for the sign-in service SDK's session helper: an activity forwards its lifecycle to it,
 * and it reports the session's state to the activity's callback: once when the activity starts,
 * then on every login or logout until the activity is destroyed.
 */
package com.adobe.creativesdk.foundation.auth;

import android.content.Intent;
import android.os.Bundle;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

public class AdobeAuthSessionHelper {

    public enum AdobeAuthStatus {
        AdobeAuthLoggedIn,
        AdobeAuthLoggedOut,
        AdobeAuthLoginAttemptFailed,
        AdobeAuthLogoutAttemptFailed
    }

    public interface IAdobeAuthStatusCallback {
        void call(AdobeAuthStatus status, AdobeAuthException error);
    }

    private final IAdobeAuthStatusCallback _callback;
    private AdobeAuthStatus _reportedStatus = null;

    public AdobeAuthSessionHelper(IAdobeAuthStatusCallback callback) {
        _callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        AdobeAuthManager.sharedAuthManager().registerSessionHelper(this);
    }

    public void onStart() {
        AdobeAuthStatus status = AdobeAuthManager.sharedAuthManager().isAuthenticated()
                ? AdobeAuthStatus.AdobeAuthLoggedIn : AdobeAuthStatus.AdobeAuthLoggedOut;
        if (status != _reportedStatus) {
            report(status, null);
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        AdobeAuthManager.sharedAuthManager().unregisterSessionHelper(this);
    }

    /**
     * The stand-in sign-in screen tells the session's helpers itself (report), so its result
     * needs nothing more here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Called by the stand-in session on each login and logout.
     */
    public void report(AdobeAuthStatus status, AdobeAuthException error) {
        if (status == AdobeAuthStatus.AdobeAuthLoggedIn || status == AdobeAuthStatus.AdobeAuthLoggedOut) {
            _reportedStatus = status;
        }
        _callback.call(status, error);
    }
}
