/*
 * Stand-in for the analytics SDK's configuration: keeps the context it is set up with and the
 * privacy status (unknown until set). Icon, debug logging, push identifier and lifecycle calls
 * are accepted and do nothing.
 */
package com.adobe.mobile;

import android.app.Activity;
import android.content.Context;

public class Config {
    private static Context _context = null;
    private static MobilePrivacyStatus _privacyStatus = MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN;

    public static synchronized void setContext(Context context) {
        _context = context;
    }

    static synchronized boolean isSetUp() {
        return _context != null;
    }

    public static synchronized MobilePrivacyStatus getPrivacyStatus() {
        return _privacyStatus;
    }

    public static synchronized void setPrivacyStatus(MobilePrivacyStatus privacyStatus) {
        _privacyStatus = privacyStatus;
    }

    /**
     * The app never sets a user identifier, so there is none.
     */
    public static String getUserIdentifier() {
        return null;
    }

    public static void setSmallIconResourceId(int resourceId) {
    }

    public static void setDebugLogging(Boolean debugLogging) {
    }

    public static void setPushIdentifier(String pushIdentifier) {
    }

    /**
     * In the SDK this starts lifecycle tracking for the activity, and pauseCollectingLifecycleData
     * pauses it; here neither call does anything.
     */
    public static void collectLifecycleData(Activity activity) {
    }

    public static void pauseCollectingLifecycleData() {
    }
}
