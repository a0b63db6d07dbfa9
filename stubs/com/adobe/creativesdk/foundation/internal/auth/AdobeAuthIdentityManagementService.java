/*
 * Stand-in for the sign-in service SDK's identity service: hands out the access token of the
 * stand-in session (null while nobody is signed in).
 */
package com.adobe.creativesdk.foundation.internal.auth;

public class AdobeAuthIdentityManagementService {
    private static final AdobeAuthIdentityManagementService _sharedInstance = new AdobeAuthIdentityManagementService();

    public static AdobeAuthIdentityManagementService getSharedInstance() {
        return _sharedInstance;
    }

    public String getAccessToken() {
        return AdobeAuthManager.sharedAuthManager().getAccessToken();
    }
}
