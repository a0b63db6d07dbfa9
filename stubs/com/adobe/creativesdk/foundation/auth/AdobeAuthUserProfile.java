/*
 * Stand-in for the sign-in service SDK's user profile: the account the stand-in login signed in,
 * as the service answers it (Adobe ID, display name, email).
 */
package com.adobe.creativesdk.foundation.auth;

public class AdobeAuthUserProfile {
    private final String _adobeID;
    private final String _displayName;
    private final String _email;

    public AdobeAuthUserProfile(String adobeID, String displayName, String email) {
        _adobeID = adobeID;
        _displayName = displayName;
        _email = email;
    }

    public String getAdobeID() {
        return _adobeID;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public String getEmail() {
        return _email;
    }
}
