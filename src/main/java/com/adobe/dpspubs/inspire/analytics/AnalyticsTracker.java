package com.adobe.dpspubs.inspire.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.articlemodel.parser.OverlayType;
import com.adobe.dpspubs.inspire.chrome.ChromeAlertDialog;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.utils.AlertUtils;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.PreferencesService;
import com.adobe.mobile.Analytics;
import com.adobe.mobile.Visitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Single shared tracker. Every public track method funnels into sendMessageToLibrary, which hands
 * events to one lazily created AnalyticsEventHandler rather than calling the library directly.
 */
@Singleton
public class AnalyticsTracker {
    @Inject
    public AnalyticsTracker() {}
    @Inject
    AlertUtils _alertUtils;
    @Inject
    PreferencesService _preferencesService;
    @Inject
    SettingsService _settingsService;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    DeviceUtils _deviceUtils;

    /**
     * Only one opt-in dialog exists at a time; it is rebuilt whenever the requesting activity
     * differs from _cachedActivity.
     */
    private AlertDialog _alertDialog;
    private Activity _cachedActivity = null;
    /**
     * Stays false until setPrivacyStatus runs, so isOptedIn reports false before the first call.
     */
    private boolean _optInStatus = false;

    private AnalyticsEventHandler _analyticsHandler;
    /**
     * Guarded by _handlerLock so concurrent first events create only one handler.
     */
    private boolean _isHandlerInitialized = false;

    private final Object _handlerLock = new Object();

    /**
     * toString returns the label, so putting a constant into a metrics map records "InAppViewer"
     * and the like rather than the enum name.
     */
    public static enum UrlDestination {
        IN_APP_VIEWER("InAppViewer"),
        IN_DEVICE_BROWSER("InDeviceBrowser"),
        IN_WEB_VIEWER("InWebViewer");

        private String _destination;

        UrlDestination(String destination) {
            _destination = destination;
        }

        public String toString() {
            return _destination;
        }
    }

    /**
     * True only when configuration asks for the dialog, the app is not in Preview, and no choice
     * has ever been saved; once the user answers, the stored Boolean is non-null and the dialog is
     * never required again.
     */
    public boolean isOptInDialogRequired() {
        Boolean confStatus = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        return confStatus != null && confStatus == true &&
                !_settingsService.isPreview() && _preferencesService.getBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS) == null;
    }

    /**
     * Always sends a SET_PRIVACY event, even when the status is unchanged.
     */
    public void setPrivacyStatus(Boolean userHasOptedIn){
        /*If no choice is passed, the choice saved from the opt-in dialog is used.
         *Without a saved choice, tracking defaults to opted in, except in Preview mode where it defaults to opted out.
         *If the user selects 'yes' or 'no' in the alert to allow/disallow usage tracking, set that as the status.
         */
        if(userHasOptedIn == null) {
            //Choice saved from the opt-in dialog, if it has been shown.
            Boolean savedOptInStatus = _preferencesService.getBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS);
            //The alert has not appeared yet.
            if (savedOptInStatus == null) {
                if (_settingsService.isPreview()) {
                    _optInStatus = false;
                } else {
                    _optInStatus = true;
                }
            } else {
                _optInStatus = savedOptInStatus;
            }
        } else {
            if(userHasOptedIn) {
                _optInStatus = true;
            } else {
                _optInStatus = false;
            }
        }

        //Set privacy status on the library.
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.SET_PRIVACY);
        event.configValue = _optInStatus;
        sendMessageToLibrary(event);
    }

    public boolean isOptedIn() {
        return _optInStatus;
    }

    /**
     * If not already showing, shows an AlertDialog to ask user permission for enabling usage tracking.
     * If activity has changed, dialog is dismissed and reconstructed.
     * @param activity The activity to which the AlertDialog should be attached.
     */
    public void showEnableUsageTrackerPrompt(final Activity activity){
        // A dialog bound to a previous activity is dismissed and rebuilt against the new one, not
        // reused.
        if(_alertDialog == null ||
                !(activity == _cachedActivity)){
            dismissEnableUsageTrackerPrompt();
            ChromeAlertDialog chromeAlertDialogBuilder = _alertUtils.createAlertBuilder();
            chromeAlertDialogBuilder.setTitle(activity.getResources().getString(R.string.alert_enable_tracking_title));
            chromeAlertDialogBuilder.setMessage(activity.getResources().getString(R.string.alert_enable_tracking));
            chromeAlertDialogBuilder.setPositiveButton(R.string.alert_allow,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            _preferencesService.setBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS, true);
                            setPrivacyStatus(true);
                        }
                    }
            );
            chromeAlertDialogBuilder.setNegativeButton(R.string.alert_do_not_allow,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            _preferencesService.setBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS, false);
                            setPrivacyStatus(false);
                        }
                    }
            );
            // Not cancelable, so the user must pick allow or do not allow and a choice always gets
            // saved.
            chromeAlertDialogBuilder.setCancelable(false);
            _alertDialog = chromeAlertDialogBuilder.show();
            // Set after show so the next call can tell whether the same activity is asking again.
            _cachedActivity = activity;
        } else if(! _alertDialog.isShowing()){
            _alertDialog.show();
        }
    }

    /**
     * If an alertDialog is currently showing, it will be dismissed.
     */
    public void dismissEnableUsageTrackerPrompt(){
        if(_alertDialog != null){
            _alertDialog.dismiss();
            _alertDialog = null;
        }
    }


    /**
     * May return null when neither identifier is available yet.
     */
    public static String getTrackingIdentifier() {
        //Order of preference - Analytics specific id > Visitor id.
        String trackingIdentifier = Analytics.getTrackingIdentifier();
        if (trackingIdentifier == null) {
            trackingIdentifier = Visitor.getMarketingCloudId();
        }
        return trackingIdentifier;
    }

    /**
     * Gets a device identifier: the tracking identifier, or the Android ID when in preflight
     * or when no tracking identifier is available.
     * @return The device ID.
     */
    public String getDeviceId(){
        String deviceId;
        // Outside preflight the Android ID is only a fallback for a null tracking identifier.
        if(! MainApplication.isPreflight()) {
            deviceId = getTrackingIdentifier();
            if (deviceId == null) {
                deviceId = android.provider.Settings.Secure.getString(
                        MainApplication.getAppContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            }
        } else {
            //Preflight always uses the Android ID.
            deviceId = android.provider.Settings.Secure.getString(
                    MainApplication.getAppContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

    /**
     * Sets the push identifier.
     * @param pushIdentifier The push identifier to use when tracking user data.
     */
    public void setPushIdentifier(String pushIdentifier){
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.SET_PUSH_IDENTIFIER);
        event.pushIdentifier = pushIdentifier;
        sendMessageToLibrary(event);
    }

    /**
     * Tracks an action using the specified set of metric objects.
     * @param eventName The name that will be used to identify the event in the configured analytics system.
     * @param argumentMetrics A list of Map<String, Object> objects containing the metrics to include on the action event.
     */
    public void trackAction(String eventName, Map<String, Object>... argumentMetrics) {
        Map<String, Object> metrics = combineMetrics(argumentMetrics);

        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.ACTION, eventName, metrics);

        sendMessageToLibrary(event);
    }

    /**
     * Tracks a page load state using the specified set of metric objects.
     * @param eventName The name that will be used to identify the page view event for a given state.
     * @param pageName The name that will be used to identify the page view event in the
     *                 configured analytics system.
     * @param argumentMetrics A list of Map<String, Object> objects containing the data to include on the event.
     */
    public void trackState(String eventName, String pageName, Map<String, Object>... argumentMetrics) {
        // combineMetrics returns null only when the varargs array itself is null, which a normal
        // call never produces, so put is reached on a real map.
        Map<String, Object> metrics = combineMetrics(argumentMetrics);
        // The event name is written under both keys; any same-named key in the caller's metrics is
        // overwritten.
        metrics.put("dps.state", eventName);
        metrics.put("dps.event", eventName);

        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.STATE, eventName, metrics, pageName);

        sendMessageToLibrary(event);
    }

    /**
     * Tracks a media action using the specified set of metric objects.
     * @param eventName The name that will be used to identify the event in the configured analytics system.
     * @param argumentMetrics A list of Map<String, Object> objects containing the data to include on the action event.
     */
    public void trackMedia(String eventName, Map<String, Object>... argumentMetrics) {
        Map<String, Object> metrics = combineMetrics(argumentMetrics);

        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.MEDIA, eventName, metrics);

        sendMessageToLibrary(event);
    }

    public void trackApplicationLaunched(Context c){
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_LAUNCH);
        event.context = c;
        sendMessageToLibrary(event);
    }

    public void onActivityResume(Activity c){
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_RESUME);
        event.activity = c;
        sendMessageToLibrary(event);
    }

    public void onActivityPause() {
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_PAUSE);

        sendMessageToLibrary(event);
    }

    /**
     * The ConcurrentHashMap built by combineMetrics rejects null values, so a null url or
     * urlDestination would throw on put.
     */
    public void trackURLClick(String url, UrlDestination urlDestination, Map<String, Object>... argumentMetrics) {
        Map<String, Object> metrics = combineMetrics(argumentMetrics);
        // The application overlay type is set only when no metrics array was passed at all.
        if (metrics == null) {
            metrics = new ConcurrentHashMap<String, Object>();
            metrics.put("dps.rich.type", OverlayType.APPLICATION);
        }
        metrics.put("dps.rich.url", url);
        metrics.put("dps.rich.destination", urlDestination);

        // Sent as an ordinary action named "URLClick".
        trackAction("URLClick", metrics);
    }

    private void sendMessageToLibrary(AnalyticsEvent event) {
        // Only creation is locked; the send after it runs outside the lock, which is fine because
        // the handler is never replaced once set.
        synchronized (_handlerLock) {
            if (!_isHandlerInitialized) {
                _analyticsHandler = new AnalyticsEventHandler(this);
                _isHandlerInitialized = true;
            }
        }

        // Network state and orientation are captured at send time, not when the handler later
        // processes the event.
        event.addNetwork(_networkUtils.isOnline());
        event.addOrientation(_deviceUtils.getCurrentOrientation());

        if (event.eventData != null) {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Sending event to the library: " +
                    "eventType:%s, eventName:%s, data:%s",
                    event.type, event.eventName, event.eventData.toString());
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Sending event to the library: " +
                    "eventType:%s, eventName:%s with No Data",
                    event.type, event.eventName);
        }

        android.os.Message msg = new android.os.Message();
        // The handler receives every event with what = 1; the event type is carried in the event
        // object itself.
        msg.what = 1;
        msg.obj = event;

        _analyticsHandler.sendMessage(msg);
    }

    /**
     * Merges all argument metrics into a single map.
     */
    public static Map<String, Object> combineMetrics(Map<String, Object>... argumentMetrics) {
        Map<String, Object> metrics = null;

        if (argumentMetrics != null) {
            metrics = new ConcurrentHashMap<String, Object>();

            for (Map<String, Object> argument : argumentMetrics) {
                metrics.putAll(argument);
            }
        }

        return metrics;
    }
}
