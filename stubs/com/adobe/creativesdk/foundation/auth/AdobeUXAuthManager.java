/*
 * Stand-in for the sign-in service SDK's public auth manager. It forwards to the stand-in session
 * kept by internal.auth.AdobeAuthManager: login signs in only the account a test or the preview
 * start named there (AdobeAuthManager.nameAccount), and is cancelled when none is named.
 */
package com.adobe.creativesdk.foundation.auth;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

public class AdobeUXAuthManager {
    private static final AdobeUXAuthManager _sharedAuthManager = new AdobeUXAuthManager();

    public static AdobeUXAuthManager getSharedAuthManager() {
        return _sharedAuthManager;
    }

    public boolean isAuthenticated() {
        return AdobeAuthManager.sharedAuthManager().isAuthenticated();
    }

    /**
     * Null while nobody is signed in.
     */
    public AdobeAuthUserProfile getUserProfile() {
        return AdobeAuthManager.sharedAuthManager().getUserProfile();
    }

    public void login(AdobeAuthSessionLauncher launcher) {
        AdobeAuthManager.sharedAuthManager().login(launcher);
    }

    public void logout() {
        AdobeAuthManager.sharedAuthManager().logout();
    }
}
