/*
 * Stand-in for the sign-in service SDK's log levels: only the one the app's SDK files use.
 */
package com.adobe.creativesdk.foundation.internal.utils.logging;

public enum Level {
    ERROR
}
