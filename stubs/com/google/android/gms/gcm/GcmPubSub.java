/*
 * Stand-in for the push service's topic subscriptions (GCM): records the topics each token is
 * subscribed to.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GcmPubSub {
    private static final GcmPubSub _instance = new GcmPubSub();

    private final Map<String, List<String>> _topics = new HashMap<>();

    public static GcmPubSub getInstance(Context context) {
        return _instance;
    }

    public synchronized void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (!_topics.containsKey(registrationToken)) {
            _topics.put(registrationToken, new ArrayList<String>());
        }
        // Any topic is recorded with no network call; GcmPubSub rejects names not under /topics/
        // with IllegalArgumentException.
        _topics.get(registrationToken).add(topic);
    }

    /**
     * The topics recorded for a token, in order of subscription.
     */
    public synchronized List<String> getTopics(String registrationToken) {
        List<String> topics = _topics.get(registrationToken);
        return topics == null ? new ArrayList<String>() : new ArrayList<>(topics);
    }
}
