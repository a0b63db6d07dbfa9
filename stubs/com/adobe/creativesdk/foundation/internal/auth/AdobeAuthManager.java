/*
 * Stand-in for the sign-in service SDK's auth manager, holding the one session of the process.
 * Nobody is signed in until a login runs while an account is named: a test's own call, or the
 * preview start with the account its argument names, calls nameAccount. A login opens the SDK's
 * sign-in screen (AdobeAuthSignInActivity) for the calling activity's result; the screen then
 * signs in the named account, which answers with its profile and token. An account the test
 * names as refused (nameRefusedAccount) is refused with the service's reason, which the screen
 * shows; with no account named the login is cancelled. Logout ends the session.
 */
package com.adobe.creativesdk.foundation.internal.auth;

import android.app.Activity;
import android.content.Intent;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper.AdobeAuthStatus;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionLauncher;
import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;

import java.util.ArrayList;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

public class AdobeAuthManager {
    private static final AdobeAuthManager _sharedAuthManager = new AdobeAuthManager();

    private AdobeAuthUserProfile _namedProfile = null;
    private String _namedAccessToken = null;
    private String _refusal = null;
    private AdobeAuthUserProfile _profile = null;
    private String _accessToken = null;
    private final List<IAdobeAuthLogoutObserver> _logoutClients = new ArrayList<>();
    private final List<AdobeAuthSessionHelper> _sessionHelpers = new ArrayList<>();

    public static AdobeAuthManager sharedAuthManager() {
        return _sharedAuthManager;
    }

    /**
     * Names the account the next logins sign in, or none (null profile): a test's own call or the
     * preview start's argument.
     */
    public synchronized void nameAccount(AdobeAuthUserProfile profile, String accessToken) {
        _namedProfile = profile;
        _namedAccessToken = accessToken;
        _refusal = null;
    }

    /**
     * Names the account of this email address, with the profile and a token as the service makes
     * them: an Adobe ID made from the address and the address's name part as display name.
     */
    public void nameAccount(String email) {
        String adobeID = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").toUpperCase() + "@AdobeID";
        String displayName = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
        nameAccount(new AdobeAuthUserProfile(adobeID, displayName, email), "token-" + UUID.randomUUID());
    }

    /**
     * Makes the next logins fail: the service refuses the account with this reason.
     */
    public synchronized void nameRefusedAccount(String reason) {
        _namedProfile = null;
        _namedAccessToken = null;
        _refusal = reason;
    }

    public synchronized boolean isRefusing() {
        return _refusal != null;
    }

    public synchronized boolean isAuthenticated() {
        return _profile != null;
    }

    public synchronized AdobeAuthUserProfile getUserProfile() {
        return _profile;
    }

    public synchronized String getAccessToken() {
        return _accessToken;
    }

    /**
     * Opens the sign-in screen for the launcher's activity's result, with its request code.
     */
    public void login(AdobeAuthSessionLauncher launcher) {
        Activity activity = launcher.getActivity();
        activity.startActivityForResult(new Intent(activity, AdobeAuthSignInActivity.class), launcher.getRequestCode());
    }

    /**
     * The sign-in screen's answer: signs in the named account, or fails with the refusal or as
     * cancelled, and tells every session helper. Returns the error, or null when signed in.
     */
    AdobeAuthException completeLogin() {
        AdobeAuthException error = null;
        synchronized (this) {
            if (_namedProfile != null) {
                _profile = _namedProfile;
                _accessToken = _namedAccessToken;
            } else {
                error = new AdobeAuthException(_refusal != null ? _refusal : "The login was cancelled");
            }
        }
        for (AdobeAuthSessionHelper helper : copy(_sessionHelpers)) {
            helper.report(error == null ? AdobeAuthStatus.AdobeAuthLoggedIn : AdobeAuthStatus.AdobeAuthLoginAttemptFailed, error);
        }
        return error;
    }

    public void logout() {
        AdobeAuthException error = null;
        synchronized (this) {
            if (_profile == null) {
                error = new AdobeAuthException("Nobody is signed in");
            }
            _profile = null;
            _accessToken = null;
        }
        for (IAdobeAuthLogoutObserver client : copy(_logoutClients)) {
            if (error == null) {
                client.onSuccess();
            } else {
                client.onError(error);
            }
        }
        for (AdobeAuthSessionHelper helper : copy(_sessionHelpers)) {
            helper.report(error == null ? AdobeAuthStatus.AdobeAuthLoggedOut : AdobeAuthStatus.AdobeAuthLogoutAttemptFailed, error);
        }
    }

    public synchronized void registerLogoutClient(IAdobeAuthLogoutObserver client) {
        _logoutClients.add(client);
    }

    public synchronized void unregisterLogoutClient(IAdobeAuthLogoutObserver client) {
        _logoutClients.remove(client);
    }

    public synchronized void registerSessionHelper(AdobeAuthSessionHelper helper) {
        _sessionHelpers.add(helper);
    }

    public synchronized void unregisterSessionHelper(AdobeAuthSessionHelper helper) {
        _sessionHelpers.remove(helper);
    }

    private synchronized <T> List<T> copy(List<T> list) {
        return new ArrayList<>(list);
    }
}
