/*
 * Stand-in for the sign-in service SDK's logger: writes to the Android log.
 */
package com.adobe.creativesdk.foundation.internal.utils.logging;

import android.util.Log;

public class AdobeLogger {
    public static void log(Level level, String tag, String message, Exception exception) {
        Log.e(tag, message, exception);
    }
}
