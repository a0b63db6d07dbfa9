/*
 * Runs analytics events on one background thread, in the order they were queued, through the
 * com.adobe.mobile Config, Analytics and Media calls. The constructor starts the thread and binds
 * an AnalyticsHandler to its looper. sendMessage queues a message, and handleMessage dispatches it
 * on that thread by event type. The three flags are read and written only from that thread, so no
 * locking is used. Tracking of state, action and media events is on only after an APP_LAUNCH
 * without a stored opt-out, or after an opt-in privacy event; while it is off, those events are
 * dropped.
 */
package com.adobe.dpspubs.inspire.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.analytics.metrics.AppMetrics;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;
import com.adobe.mobile.MobilePrivacyStatus;

import java.util.Map;

public class AnalyticsEventHandler extends HandlerThread
{
    private final AnalyticsTracker _tracker;

    /**
     * All three flags are accessed only inside AnalyticsHandler methods, which run on this thread.
     */
    private boolean _isAnalyticsEnabled = false;
    private boolean _isPrivacyStatusUpdated = false;
    /**
     * Nothing here changes this flag, so initAnalytics always turns debug logging off.
     */
    private boolean _isDebugLogging = false;

    private final Handler _handler;

    public AnalyticsEventHandler(AnalyticsTracker tracker)
    {
        super("AnalyticsEventHandler");
        // start must come before getLooper; HandlerThread returns a null looper if the thread has
        // not been started.
        start();

        _tracker = tracker;

        _handler = new AnalyticsHandler(getLooper());
    }

    public void sendMessage(Message message)
    {
        // Messages must have what equal to 1 and an AnalyticsEvent in obj; anything else throws on
        // the handler thread.
        _handler.sendMessage(message);
    }

    private class AnalyticsHandler extends android.os.Handler
    {
        public AnalyticsHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            int msgType = msg.what;

            if (msgType != 1)
            {
                throw new IllegalArgumentException("Message is not sent for Analytics ");
            }

            // In preflight every event is dropped, including APP_LAUNCH, so tracking never turns
            // on.
            if (MainApplication.isPreflight() == true)
            {
                return;
            }

            // Get the event Data
            AnalyticsEvent event = (AnalyticsEvent) msg.obj;

            // check the event type and call the appropriate analytics tracker
            AnalyticsEvent.EventType eventType = event.getEventType();
            switch (eventType)
            {
                case ACTION:
                    trackAction(event);
                break;
    
                case STATE:
                    trackState(event);
                break;
    
                case APP_LAUNCH:
                    initAnalytics(event);
                break;
                // Lifecycle, push-identifier and privacy events are not gated by
                // _isAnalyticsEnabled.
                case APP_RESUME:
                    trackResumeLifecycle(event);
                break;
                case APP_PAUSE:
                    trackPauseLifecycle();
                break;
                case MEDIA:
                    trackMedia(event);
                break;
                case SET_PRIVACY:
                    updatePrivacySettings(event);
                break;
                case SET_PUSH_IDENTIFIER:
                    setPushIdentifier(event);
                break;
                default:
                    throw new IllegalArgumentException("Unrecognized eventType: " + eventType);
            }
        }

        private boolean isStartupEvent(String eventName)
        {
            // An exact, case-sensitive match; a null event name throws NullPointerException.
            return eventName.compareTo("AppStartup") == 0 ||
                   eventName.compareTo("AppInstall") == 0;
        }

        private void initAnalytics(AnalyticsEvent event)
        {
            Context context = event.getContextForAnalytics();
            // The context is set first, before any other Config call made during launch.
            Config.setContext(context);

            Config.setSmallIconResourceId(R.drawable.ic_announcement_white);
            _isAnalyticsEnabled = true;

            // An explicit SET_PRIVACY handled earlier takes precedence. Otherwise a stored OPT_OUT
            // turns tracking off, and any other stored status, including OPT_IN, is reset to
            // UNKNOWN with tracking left on.
            if (_isPrivacyStatusUpdated == false)
            {
                MobilePrivacyStatus privacyStatus = Config.getPrivacyStatus();
                if (privacyStatus != MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT)
                {
                    // if analytics are enabled and status is not set in analytics yet.
                    Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN);
                }
                else
                {
                    // if analytics are disabled, stop collecting data
                    _isAnalyticsEnabled = false;
                }
            }
            Config.setDebugLogging(_isDebugLogging);
        }

        private void setPushIdentifier(AnalyticsEvent event)
        {
            Config.setPushIdentifier(event.pushIdentifier);
        }

        private void trackState(AnalyticsEvent event)
        {
            if (_isAnalyticsEnabled)
            {
                Analytics.trackState(event.getPageName(), event.getEventData());
            }
        }

        private void trackAction(AnalyticsEvent event)
        {
            if (_isAnalyticsEnabled)
            {
                String eventName = event.getEventName();
                Map<String, Object> eventData = event.getEventData();

                if (isStartupEvent(eventName))
                {
                    // This writes into the event's own map, so startup events need a non-null,
                    // mutable eventData.
                    eventData.put(
                            AppMetrics.APP_PREFIX + "visitorId",
                            _tracker.getDeviceId());

                    String userID = Config.getUserIdentifier();
                    if (userID != null) {
                        eventData.put(AppMetrics.APP_PREFIX + "userId",
                                Config.getUserIdentifier());
                    }

                    DpsLog.d(
                            DpsLogCategory.ANALYTICS,
                            "Adding visitorID and UserId to App Startup: eventName %s eventData: %s",
                            eventName,
                            eventData.toString()
                    );
                }

                Analytics.trackAction(eventName, eventData);
            }
        }

        private void trackResumeLifecycle(AnalyticsEvent event)
        {
            Activity activity = event.getActivityForAnalytics();
            Config.collectLifecycleData(activity);
        }

        private void trackPauseLifecycle()
        {
            Config.pauseCollectingLifecycleData();
        }

        private void trackMedia(AnalyticsEvent event)
        {
            if (_isAnalyticsEnabled)
            {
                String eventName = event.getEventName();
                Map<String, Object> eventData = event.getEventData();

                // All three keys are read for every media event. A missing progress throws
                // NullPointerException when it is unboxed.
                String videoName = (String) eventData.get("videoName");
                MediaSettings mediaSettings = (MediaSettings) eventData.get("mediaSettings");
                double progress = (Double) eventData.get("progress");

                // VideoStart opens the session and plays, pause and stop both stop, and VideoStop
                // also closes the session. Any other name is ignored.
                if ("VideoStart".equals(eventName))
                {
                    Media.open(mediaSettings, null);
                    Media.play(videoName, progress);
                }
                else if ("VideoPause".equals(eventName))
                {
                    Media.stop(videoName, progress);
                }
                else if ("VideoResume".equals(eventName))
                {
                    Media.play(videoName, progress);
                }
                else if ("VideoStop".equals(eventName))
                {
                    Media.stop(videoName, progress);
                    Media.close(videoName);
                }
            }
        }

        private void updatePrivacySettings(AnalyticsEvent event)
        {
            // configValue is a primitive boolean, so the boxed value is never null.
            Boolean optInStatus = event.getEventConfigValue();

            if (optInStatus)
            {
                Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN);
                _isAnalyticsEnabled = true;
            }
            else
            {
                Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
                _isAnalyticsEnabled = false;
            }

            // Records the explicit choice so a later APP_LAUNCH keeps it instead of resetting the
            // status to UNKNOWN.
            _isPrivacyStatusUpdated = true;
        }
    }
}
