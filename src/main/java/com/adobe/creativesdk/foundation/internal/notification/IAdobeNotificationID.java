package com.adobe.creativesdk.foundation.internal.notification;

/**
 * Marker interface for our Custom notification ID's
 */
public interface IAdobeNotificationID {
}
