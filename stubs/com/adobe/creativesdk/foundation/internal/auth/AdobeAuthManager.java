/*
 * Stand-in for the sign-in service SDK's auth manager, holding the one session of the process.
 * Nobody is signed in until a login runs while an account is named: a test's own call, or the
 * preview start with the account its argument names, calls nameAccount. A login then signs in
 * that account and answers with its profile and token; with no account named the login is
 * cancelled. Logout ends the session.
 */
package com.adobe.creativesdk.foundation.internal.auth;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper.AdobeAuthStatus;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionLauncher;
import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;

import java.util.ArrayList;
import java.util.List;

public class AdobeAuthManager {
    private static final AdobeAuthManager _sharedAuthManager = new AdobeAuthManager();

    private AdobeAuthUserProfile _namedProfile = null;
    private String _namedAccessToken = null;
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

    public void login(AdobeAuthSessionLauncher launcher) {
        AdobeAuthException error = null;
        synchronized (this) {
            if (_namedProfile != null) {
                _profile = _namedProfile;
                _accessToken = _namedAccessToken;
            } else {
                error = new AdobeAuthException("The login was cancelled");
            }
        }
        for (AdobeAuthSessionHelper helper : copy(_sessionHelpers)) {
            helper.report(error == null ? AdobeAuthStatus.AdobeAuthLoggedIn : AdobeAuthStatus.AdobeAuthLoginAttemptFailed, error);
        }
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
