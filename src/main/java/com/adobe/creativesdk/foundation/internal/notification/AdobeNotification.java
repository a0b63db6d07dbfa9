/*
 * Pairs a notification ID with a map of extra data. Both are stored as passed, with no null check,
 * and the map is not copied.
 */
package com.adobe.creativesdk.foundation.internal.notification;

import java.util.Map;

public class AdobeNotification {

    private IAdobeNotificationID _notificationID = null;
    private Map<String, Object> _info = null;

    public AdobeNotification(IAdobeNotificationID notificationID, Map<String, Object> info) {
        _notificationID = notificationID;
        _info = info;
    }

    public final IAdobeNotificationID getId() { return _notificationID; }

    public final Map<String, Object> getInfo() { return _info; }
}
