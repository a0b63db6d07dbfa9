/*
 * Stand-in for the push service's (Google Play services) connection result codes: only SUCCESS.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
