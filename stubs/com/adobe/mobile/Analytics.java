/*
 * Stand-in for the analytics SDK's tracking calls: keeps every tracked state and action with a
 * copy of its data, in order. The tracking identifier is made once the SDK has a context
 * (Config.setContext).
 */
package com.adobe.mobile;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Analytics {
    private static final List<Map.Entry<String, Map<String, Object>>> _states = new ArrayList<>();
    private static final List<Map.Entry<String, Map<String, Object>>> _actions = new ArrayList<>();
    private static String _trackingIdentifier = null;

    /**
     * Unlike the SDK, which sends each state as an analytics hit, this stub sends nothing and only
     * records it.
     */
    public static synchronized void trackState(String state, Map<String, Object> contextData) {
        _states.add(new AbstractMap.SimpleImmutableEntry<String, Map<String, Object>>(state, copy(contextData)));
    }

    /**
     * Actions are likewise only recorded here and never sent.
     */
    public static synchronized void trackAction(String action, Map<String, Object> contextData) {
        _actions.add(new AbstractMap.SimpleImmutableEntry<String, Map<String, Object>>(action, copy(contextData)));
    }

    public static synchronized String getTrackingIdentifier() {
        if (_trackingIdentifier == null && Config.isSetUp()) {
            _trackingIdentifier = UUID.randomUUID().toString().toUpperCase();
        }
        return _trackingIdentifier;
    }

    /**
     * The tracked states, oldest first: name and data.
     */
    public static synchronized List<Map.Entry<String, Map<String, Object>>> getTrackedStates() {
        return new ArrayList<>(_states);
    }

    /**
     * The tracked actions, oldest first: name and data.
     */
    public static synchronized List<Map.Entry<String, Map<String, Object>>> getTrackedActions() {
        return new ArrayList<>(_actions);
    }

    private static Map<String, Object> copy(Map<String, Object> data) {
        return data == null ? null : new HashMap<>(data);
    }
}
