/*
 * Turns activity lifecycle signals into app-level analytics actions. One list, guarded by its own
 * lock, counts the activities that are started or resumed but not yet paused or stopped. The first
 * start or resume while nothing is counted sends AppStartup, preceded by AppInstall if
 * trackInstall was called. When the count drops to zero it sends AppSentToBackground and re-arms
 * the startup flag. activityCreated passes the application context to the tracker for the launch
 * call only once per instance.
 */
package com.adobe.dpspubs.inspire.analytics;

import android.app.Activity;
import android.content.Context;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.analytics.metrics.AppMetrics;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.utils.ActivityLifecycleService;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AnalyticsAppEvents
{
    @Inject ActivityLifecycleService _activityLifecycleService;
    @Inject AnalyticsTracker _tracker;
    @Inject SettingsService _settingsService;

    /**
     * Starts true, so the first start or resume after construction sends AppStartup.
     */
    private final AtomicBoolean _shouldDispatchStartupEvent = new AtomicBoolean(true);
    /**
     * getAndSet makes sure trackApplicationLaunched is called at most once per instance.
     */
    private final AtomicBoolean _needsContext = new AtomicBoolean(true);
    /**
     * Set by trackInstall and cleared by the next startup dispatch.
     */
    private boolean _needsInstall = false;

    private final AppMetrics _appMetrics;

    // Holding the local class name for all activities which have been started
    // or resumed and not paused or stopped yet.
    private final List<String> _startedActivities;

    @Inject
    public AnalyticsAppEvents()
    {
        // Injection has to happen first, because the lines below dereference _settingsService and
        // _activityLifecycleService.
        MainApplication.getApplication()
                       .getApplicationGraph()
                       .inject(this);

        // Built once, from the project id as it stands at construction.
        _appMetrics = new AppMetrics(_settingsService.getProjectId());

        _startedActivities = new LinkedList<String>();

        // The handler fields are already set here, because Java runs field initializers before the
        // constructor body, whatever their position in the source. Start and resume share one
        // handler, so an activity that starts and then resumes is added twice. Pause and stop each
        // remove one copy: start then resume gives [A, A], pause gives [A], and stop gives [],
        // which sends the background event.
        _activityLifecycleService.getActivityStartedSignal()
                                 .add(_activityStartResumeHandler);

        _activityLifecycleService.getActivityResumedSignal()
                                 .add(_activityStartResumeHandler);

        _activityLifecycleService.getActivityPausedSignal()
                                 .add(_activityPauseStopHandler);
        _activityLifecycleService.getActivityStoppedSignal()
                                 .add(_activityPauseStopHandler);
    }

    public void activityCreated(Context applicationContext)
    {
        // Only the first call sees true; later calls do nothing.
        if (_needsContext.getAndSet(false))
        {
            _tracker.trackApplicationLaunched(applicationContext);
        }
    }

    public void trackInstall()
    {
        // This only records the request. AppInstall goes out with the next AppStartup, so the call
        // must come before that activity start.
        _needsInstall = true;
    }

    // Signal Handlers

    private final Signal.Handler<Activity> _activityStartResumeHandler =
        new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity activity)
        {
            _tracker.onActivityResume(activity);

            synchronized (_startedActivities)
            {
                // Duplicates are kept on purpose, so that the paired pause and stop removals
                // balance out.
                _startedActivities.add(activity.getLocalClassName());

                // The flag is true only if no start has been seen since the last background event,
                // which limits AppStartup to one per foreground session.
                if (_shouldDispatchStartupEvent.getAndSet(false))
                {
                    // The same snapshot map is passed to both AppInstall and AppStartup.
                    Map<String, Object> stateObject =
                            _appMetrics.getMapForObject();

                    if (_needsInstall)
                    {
                        _tracker.trackAction("AppInstall", stateObject);
                        _needsInstall = false;
                    }

                    _tracker.trackAction("AppStartup", stateObject);
                }
            }
        }
    };

    private final Signal.Handler<Activity> _activityPauseStopHandler =
        new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity activity)
        {
            _tracker.onActivityPause();

            synchronized (_startedActivities)
            {
                _startedActivities.remove(activity.getLocalClassName());

                // Switching from A to B keeps the list non-empty. A pause leaves [A], B start and
                // resume give [A, B, B], and A stop leaves [B, B], so no background event is sent.
                if (_startedActivities.size() == 0)
                {
                    _shouldDispatchStartupEvent.set(true);
                    
                    Map<String, Object> stateObject =
                            _appMetrics.getMapForObject();
                    _tracker.trackAction("AppSentToBackground", stateObject);
                }
            }
        }
    };
}
