package com.adobe.dpspubs.inspire.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Named only in ApplicationModule's injects list; no class calls it. The pin notifications are
 * built by PinUtils and PinNotificationService, so this holds nothing.
 */
@Singleton
public class NotificationHelper
{
    /**
     * The empty constructor exists only for injection.
     */
    @Inject
    public NotificationHelper()
    {
    }
}
