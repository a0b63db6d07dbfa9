/*
 * Runs GCM registration on the IntentService worker thread. It fetches an InstanceID token for the
 * configured sender id, hands it to PushService to store and register with the RPS endpoint,
 * subscribes it to each listed topic, then records the outcome in the default shared preferences.
 * When push is enabled, it finishes by broadcasting PushRegistrationComplete locally, so
 * PushService can read the recorded flag.
 */
package com.adobe.dpspubs.inspire.push;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import javax.inject.Inject;

/**
 * Main GCM Registration service.
 */
public class RegistrationIntentService extends IntentService {

	@Inject SettingsService _settingsService;
    @Inject PushService _pushService;
	
    /**
     * Each entry is subscribed as /topics/ followed by its name, so adding names here subscribes
     * the token to more topics.
     */
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super("RegIntentService");
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
    	// With push disabled, nothing is fetched and no broadcast is sent, so PushService's
    	// in-progress flag stays set.
    	if (_settingsService.isPushEnabled()) {
	        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	        try {
	            InstanceID instanceID = InstanceID.getInstance(this);
	            // getToken blocks on the network, which is allowed here because onHandleIntent
	            // runs off the main thread.
	            final String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
	                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
	    
	            DpsLog.i(DpsLogCategory.PUSH, "GCM Registration Token received");
	    
	            sendRegistrationToServer(token);
	    
	            // Subscribe to topic channels
	            subscribeTopics(token);
	    
	            // Record that the token has been sent to the server.
	            sharedPreferences.edit().putBoolean("pushTokenSentToServer", true).apply();
	        } catch (Exception e) {
	            DpsLog.d(DpsLogCategory.PUSH, e, "Failed to complete token refresh");
	            // Record the failure so that registration can be attempted again later.
	            sharedPreferences.edit().putBoolean("pushTokenSentToServer", false).apply();
	        }
	        // Notify PushService that registration has finished.
	        Intent registrationComplete = new Intent("PushRegistrationComplete");
	        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    	}
    }
    
    private void sendRegistrationToServer(final String token) {
    	_pushService.setGcmToken(token);
        // registerAppWithRps reports failure through its return value rather than an exception, so
        // only the token fetch and the topic subscription can send this run into the failure
        // branch.
        _pushService.registerAppWithRps(token, getString(R.string.gcm_defaultSenderId));
    }

    private void subscribeTopics(final String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            // subscribe throws IOException on failure, which propagates to onHandleIntent and
            // records the attempt as failed.
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
