/*
 * Stand-in for the sign-in service SDK's logout observer: told when a logout ended the session or
 * failed.
 */
package com.adobe.creativesdk.foundation.internal.auth;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;

public interface IAdobeAuthLogoutObserver {
    void onSuccess();

    void onError(AdobeAuthException authError);
}
