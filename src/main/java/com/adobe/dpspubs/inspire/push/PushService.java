/*
 * Coordinates push registration: it decides the user's opt-in state, starts
 * RegistrationIntentService to obtain a GCM token, and registers that token with the RPS endpoint.
 * Opt-in changes flow through setUserPushOptIn, which either starts registration or stops the
 * service and clears the token. _isInitialized guards against starting registration twice, and it
 * is reset when Play services are missing, when the completion broadcast reports failure, or on
 * opt-out. When push is enabled outside preview, a network handler retries registration each time
 * connectivity returns, and that handler is removed once the token has been sent.
 */
package com.adobe.dpspubs.inspire.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.analytics.AnalyticsTracker;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Publication;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.utils.HttpUtils;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.PreferencesService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.newrelic.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Main Push interface for the GCM and RPS 
 */
@Singleton
public class PushService {

	@Inject SettingsService _settingsService;
	@Inject AnalyticsTracker _analyticsTracker;
	@Inject PreferencesService _preferencesService;
	@Inject NetworkUtils _networkUtils;
	@Inject HttpUtils _httpUtils;
	
	private boolean _isReceiverRegistered = false;
	/**
	 * True while a registration attempt is pending or has succeeded; the compareAndSet in
	 * registerAppWithGcm relies on it to stop concurrent starts.
	 */
	private final AtomicBoolean _isInitialized = new AtomicBoolean(false);
	private String _pushToken = null;
	/**
	 * Null until isPlayServicesAvailable first runs; after that it caches the result for the life
	 * of the instance.
	 */
	AtomicBoolean _isPlayServiceAvailable = null;
	private Boolean _isUserOptedIn = null;
	
	@Inject
	public PushService() {
		// Self-injection fills the @Inject fields before the settings checks below read them;
		// without it _settingsService would still be null here.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		// In preview, or with push disabled, neither the completion receiver nor the network retry
		// handler is attached.
		if (!_settingsService.isPreview() && _settingsService.isPushEnabled()) {
			registerReceiver();
			_networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
		}
	}
	
	private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
		@Override
		public void onDispatch(PropertyChange<NetworkUtils> data) {
			final NetworkInfo oldNetworkInfo = (NetworkInfo) data.getOldValue();
			final NetworkInfo networkInfo = (NetworkInfo) data.getNewValue();
			// Fires only on an offline-to-online transition, for example when the old info is null
			// or disconnected and the new info is connected; a change from connected to connected
			// is ignored.
			if ((oldNetworkInfo == null || !oldNetworkInfo.isConnected()) && 
					(networkInfo != null && networkInfo.isConnected())) {
				DpsLog.d(DpsLogCategory.PUSH, "We're back online. Attempt to register with GCM.");
				// Re-applies the stored preference. If it matches the current state and no
				// registration is running, setUserPushOptIn retries registration.
				setUserPushOptIn(_preferencesService.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));
			}
		}
	};

	/**
	* Kick off registering with GCM
	*/
	private void registerAppWithGcm() {
		// compareAndSet lets only the first caller proceed while a run is pending, and later
		// callers return without starting another service.
		if (_isInitialized.compareAndSet(false, true)) {
			if (isPlayServicesAvailable()) {
				Intent intent = new Intent(MainApplication.getAppContext(), RegistrationIntentService.class);
				MainApplication.getAppContext().startService(intent);
			} else {
				// Reset so the flag does not report a registration that never started.
				_isInitialized.set(false);
			}
		}
	}
	
	private void registerReceiver() {
		if(!_isReceiverRegistered) {
		    // Listens for the PushRegistrationComplete action, which RegistrationIntentService
		    // broadcasts after each attempt whether it succeeded or failed.
		    LocalBroadcastManager.getInstance(MainApplication.getAppContext())
		    					.registerReceiver(_registrationBroadcastReceiver, 
		    										new IntentFilter("PushRegistrationComplete"));
		    _isReceiverRegistered = true;
		}
	}

	private final BroadcastReceiver _registrationBroadcastReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	        // RegistrationIntentService writes this flag before broadcasting; a missing value
	        // defaults to false and is treated as a failure.
	        final boolean sentToken = sharedPreferences.getBoolean("pushTokenSentToServer", false);
	        if (sentToken) {
	            DpsLog.d(DpsLogCategory.PUSH, "Token retrieved and sent to server! You can now use gcm...");
	            // Once the token has reached the server, connectivity retries are no longer
	            // needed, so the network handler is detached.
	            _networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
	        } else {
	        	// Clearing the flag lets the next reconnect or opt-in call start a fresh attempt.
	        	_isInitialized.set(false);
	            DpsLog.w(DpsLogCategory.PUSH, 
	            		 "An error occurred while either fetching the InstanceID token, sending the fetched token to the server or subscribing to the PubSub topic.");
	        }
	    }
	};

	public boolean isPlayServicesAvailable() {
		// The check, and any error dialog it shows, happen only on the first call; later calls
		// return the cached result.
		if (_isPlayServiceAvailable == null) {
			final GoogleApiAvailability available = GoogleApiAvailability.getInstance();
			final int resultCode = available.isGooglePlayServicesAvailable(MainApplication.getAppContext());
			if (resultCode != ConnectionResult.SUCCESS) {
				if (available.isUserResolvableError(resultCode)) {
					// A dialog needs a foreground activity. Without one, the error is not shown,
					// but the result is still cached as unavailable.
					Activity activity = MainApplication.getCurrentActivity();
					if (activity != null) {
						available.getErrorDialog(activity, resultCode, 9000).show();
					}
	    		} else {
	        		DpsLog.e(DpsLogCategory.PUSH, "This device is not supported.");
	    		}
				_isPlayServiceAvailable = new AtomicBoolean(false);
			} else {
				_isPlayServiceAvailable = new AtomicBoolean(true);
			}
		}
		return _isPlayServiceAvailable.get();
	}
	
	public synchronized boolean isUserOptedIn() {
		// The first read loads the saved preference through setUserPushOptIn, which also starts or
		// stops registration as a side effect.
		if (_isUserOptedIn == null) {
			setUserPushOptIn(_preferencesService.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));
		}
		return _isUserOptedIn;
	}

	/**
 	* Set user opt in / out status
 	* @param userOptIn opt-in status, or null to use the configured default
 	*/
	public synchronized void setUserPushOptIn(Boolean userOptIn) {

		if (userOptIn == null) {
			// Example: preview false with push enabled gives true; preview true, or push disabled,
			// gives false.
			userOptIn = !_settingsService.isPreview() && _settingsService.isPushEnabled();
		}
    	
    	// Only the first assignment or a change of state triggers opt-in or opt-out work; for
    	// example, a change from false to true starts registration.
    	if (_isUserOptedIn == null || _isUserOptedIn.booleanValue() != userOptIn.booleanValue()) {
    		_isUserOptedIn = userOptIn;
    	
    		if (!userOptIn) {
        		userOptedOut();
    		} else {
    			registerAppWithGcm();
    		}
    	} else if(_isUserOptedIn && !_isInitialized.get()) {
    		registerAppWithGcm();
    	}
    	
	}

	/**
	 * Set the GCM token
	 * @param token GCM token, or null to clear it
	 */
	public void setGcmToken(String token) {
		_pushToken = token;
		_analyticsTracker.setPushIdentifier(token);
	}

	/**
	* Return the GCM token
	* @return String GCM token
	*/
	public String getGcmToken() {
		return _pushToken;
	}

	/**
	* Disable GCM and set opt out status
	*/
	private void userOptedOut() {
		Intent intent = new Intent(MainApplication.getAppContext(), RegistrationIntentService.class);
		// Stopping the service, clearing the token and resetting the flag together let a later
		// opt-in register from scratch.
		MainApplication.getAppContext().stopService(intent);
		setGcmToken(null);
		_isInitialized.set(false);
	}
	
    /**
     * Register with RPS
     * @param pushToken GCM registration token
     * @param gcmId GCM sender id
     * @return true if the device was registered
     */
    public synchronized boolean registerAppWithRps(final String pushToken, final String gcmId) {
        boolean bReturn = true;
		
        final String rpsEndpoint = MainApplication.getPublication().getCurrent().getPushEndpointHref();
        if (rpsEndpoint != null && !rpsEndpoint.isEmpty()) {
            ResponseBody responseBody = null;
            try {
            	
                FormEncodingBuilder formBuilder = new FormEncodingBuilder();

                formBuilder.add("deviceToken", pushToken);
                formBuilder.add("deviceSegment", _settingsService.getSegmentName());
                formBuilder.add("deviceDimension", getScreenDimension());

                // A new random UUID is sent on every call, so each registration carries a
                // different entitlement id.
                formBuilder.add("userEntitlementId", UUID.randomUUID().toString());
                formBuilder.add("applicationVersion", MainApplication.getViewerVersion());
                formBuilder.add("osVersion", Build.VERSION.RELEASE);
                formBuilder.add("androidProjectNumber", gcmId);

                formBuilder.add("androidModelNumber", Build.MODEL);

                final String aid = Settings.Secure.getString(MainApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                // The Android id is added only when the platform returns one.
                if (aid != null) {
                    formBuilder.add("androidId", aid);
                }

    			final Request request = OkHttp2Instrumentation.build(_httpUtils.createRequestBuilder()
                													.url(rpsEndpoint)
                													.post(formBuilder.build()));
            	final String projectId = _settingsService.getProjectId();
            	// The request from the HttpUtils builder is built first, then copied to add the
            	// tenant and client id headers.
            	final Request rpsRequest = OkHttp2Instrumentation.build(request.newBuilder()
    																	.addHeader("x-tenant-id", projectId)
    																	.addHeader("x-notification-client-id", "pb"));            	
	            final Response response = OkHttp2Instrumentation.newCall(_httpUtils.getHttpClient(), rpsRequest).execute();
	            responseBody = response.body();
	            if (!response.isSuccessful()) {
	                // The body string is read only to log the error; the body of a successful
	                // response is never read.
	                DpsLog.e(DpsLogCategory.PUSH, "RPS createDevice error: " + responseBody.string());
	                bReturn = false;
	            }

            } catch (Exception ex) {
                DpsLog.e(DpsLogCategory.PUSH, "RPS createDevice error: ", ex);
                bReturn = false;
            } finally {
                // Closing the body in finally releases it on every path, including after string()
                // has been called on failure.
                if(responseBody != null) {
                	try {
                		responseBody.close();
                	} catch(IOException ignored) {}
                }
            }

        } else {
        	DpsLog.e(DpsLogCategory.PUSH, "RPS createDevice error: Missing RPS endpoint!");
            bReturn = false;
        }

        return bReturn;
    }
    
    /**
     * Formats the current activity's display size with the longer side first, so the value does
     * not depend on orientation.
     */
    private String getScreenDimension() {
        final Point point = new Point();
        final Display display = MainApplication.getCurrentActivity().getWindowManager().getDefaultDisplay();
        display.getSize(point);

        String size;
        // Example: a portrait size of x 1080 and y 1920 takes the else branch and yields
        // 1920x1080, the same as in landscape.
        if (point.x > point.y) {
        	size = Integer.toString(point.x) + "x" + Integer.toString(point.y);
        } else {
        	size = Integer.toString(point.y) + "x" + Integer.toString(point.x);
        }

        return size;
    }
}
