/*
 * Carries one analytics request to the handler thread. type decides which fields the handler
 * reads: eventName, pageName and eventData for action, state and media; context for launch;
 * activity for resume; configValue for privacy; and pushIdentifier for push. Fields are public,
 * and callers set the type-specific ones directly after construction.
 */
package com.adobe.dpspubs.inspire.analytics;

import android.app.Activity;
import android.content.Context;

import com.adobe.dpspubs.inspire.model.enums.Orientation;

import java.util.Map;

public class AnalyticsEvent
{
    /**
     * Each value has its own case in the handler's switch. A new value needs a new case, or the
     * handler throws.
     */
    enum EventType
    {
        SETUP, ACTION, STATE, APP_LAUNCH, APP_RESUME, APP_PAUSE,
        MEDIA, SET_PRIVACY, SET_PUSH_IDENTIFIER
    }

    public EventType type;
    public String eventName;
    public String pageName;
    public Map<String, Object> eventData;
    /**
     * Read only for SET_PRIVACY, where true means opt in.
     */
    public boolean configValue;
    public Context context;
    public Activity activity;
    public String pushIdentifier;

    public AnalyticsEvent(EventType type, String eventName,
            Map<String, Object> eventData)
    {
        this.type = type;
        this.eventName = eventName;
        this.eventData = eventData;
    }

    public AnalyticsEvent(EventType type, String eventName,
            Map<String, Object> eventData, String pageName)
    {
        this.type = type;
        this.eventName = eventName;
        this.eventData = eventData;
        this.pageName = pageName;
    }

    /**
     * Does nothing when eventData is null, as with the type-only constructor. Otherwise the map
     * must accept put.
     */
    public void addNetwork(boolean isOnline)
    {
        if (eventData != null)
        {
            eventData.put("dps.app.network", isOnline ? "Online" : "Offline");
        }
    }

    public void addOrientation(Orientation orientation)
    {
        if (eventData != null)
        {
            // orientation must be non-null, because toString is called on it.
            eventData.put("dps.app.orientation", orientation.toString());
        }
    }

    /**
     * Used for events whose payload travels in the public fields rather than in eventData.
     */
    public AnalyticsEvent(EventType type)
    {
        this.type = type;
    }

    public EventType getEventType()
    {
        return type;
    }

    public String getEventName()
    {
        return eventName;
    }

    public String getPageName()
    {
        // Falls back to the event name; for example, eventName "Home" with no pageName reports
        // "Home".
        return (pageName != null) ? pageName : eventName;
    }

    public Map<String, Object> getEventData()
    {
        return eventData;
    }

    public boolean getEventConfigValue()
    {
        return configValue;
    }

    public Context getContextForAnalytics()
    {
        return context;
    }

    public Activity getActivityForAnalytics()
    {
        return activity;
    }
}
