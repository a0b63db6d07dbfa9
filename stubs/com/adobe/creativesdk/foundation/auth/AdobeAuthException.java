/*
 * Stand-in for the sign-in service SDK's error: why a login or logout did not go through. The
 * reason is kept in the data map under "reason".
 */
package com.adobe.creativesdk.foundation.auth;

import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;

import java.util.HashMap;

public class AdobeAuthException extends AdobeCSDKException {
    public AdobeAuthException(String reason) {
        super(new HashMap<String, Object>());
        _data.put("reason", reason);
    }

    @Override
    public String getMessage() {
        return (String) _data.get("reason");
    }
}
