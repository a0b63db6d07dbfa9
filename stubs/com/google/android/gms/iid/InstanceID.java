/*
 * Stand-in for the push service's instance ID: hands out one token for this app install, the same
 * on every call, made on first request.
 */
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static final InstanceID _instance = new InstanceID();

    private String _token = null;

    public static InstanceID getInstance(Context context) {
        return _instance;
    }

    public synchronized String getToken(String authorizedEntity, String scope, android.os.Bundle extras) throws IOException {
        if (_token == null) {
            // Made locally and kept only in memory; InstanceID gets it from the server and stores
            // it.
            _token = "token-" + UUID.randomUUID();
        }
        return _token;
    }
}
