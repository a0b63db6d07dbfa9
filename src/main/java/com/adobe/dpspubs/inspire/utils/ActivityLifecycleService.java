/*
 * Turns the application's activity lifecycle callbacks into per-event signals that other injected
 * components can subscribe to. The constructor registers one private listener with the application
 * and builds eight signals from the factory. Each callback then dispatches either the activity
 * itself or an ActivityBundle pairing it with its bundle into the matching signal. Public getters
 * expose the started, resumed, paused and stopped signals.
 */
package com.adobe.dpspubs.inspire.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton scope matters because each construction registers another listener with the
 * application, so one instance per injector gives one dispatch per lifecycle event.
 */
@Singleton
public class ActivityLifecycleService
{
    /************************************************************************************
     * Private Fields
     ************************************************************************************/
    private final SignalFactory.SignalImpl<ActivityBundle> _activityCreatedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityStartedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityResumedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityPostResumedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityPausedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityStoppedSignal;
    private final SignalFactory.SignalImpl<ActivityBundle> _activitySaveInstanceStateSignal;
    private final SignalFactory.SignalImpl<Activity> _activityDestroyedSignal;

    /************************************************************************************
     * Constructors
     ************************************************************************************/
    @Inject
    public ActivityLifecycleService(MainApplication app, SignalFactory signalFactory)
    {
        // The inner listener is non-static and reaches the signal fields through this service, so
        // it dispatches into the same instances created below.
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbackListener());

        // Each call yields a separate signal whose element type is inferred from the field it is
        // assigned to: ActivityBundle for created and save-state, Activity for the rest.
        _activityCreatedSignal = signalFactory.createSignal();
        _activityStartedSignal = signalFactory.createSignal();
        _activityResumedSignal = signalFactory.createSignal();
        _activityPostResumedSignal = signalFactory.createSignal();
        _activityPausedSignal = signalFactory.createSignal();
        _activityStoppedSignal = signalFactory.createSignal();
        _activitySaveInstanceStateSignal = signalFactory.createSignal();
        _activityDestroyedSignal = signalFactory.createSignal();
    }

    /************************************************************************************
     * Internal Classes
     ************************************************************************************/
    private class ActivityLifecycleCallbackListener implements Application.ActivityLifecycleCallbacks
    {
        @Override
        public void onActivityCreated (Activity activity, Bundle bundle)
        {
            // A new ActivityBundle wraps every event; the bundle is the saved state Android
            // passes, which is null when the activity is created without prior state.
            _activityCreatedSignal.dispatch(new ActivityBundle(activity, bundle));
        }

        @Override
        public void onActivityStarted (Activity activity)
        {
            _activityStartedSignal.dispatch(activity);
        }

        @Override
        public void onActivityResumed (Activity activity)
        {
            _activityResumedSignal.dispatch(activity);
            // Dispatched right after the resumed signal for the same activity, giving listeners a
            // second hook that fires once the resumed dispatch call has returned.
            _activityPostResumedSignal.dispatch(activity);
        }

        @Override
        public void onActivityPaused (Activity activity)
        {
            _activityPausedSignal.dispatch(activity);
        }

        @Override
        public void onActivityStopped (Activity activity)
        {
            _activityStoppedSignal.dispatch(activity);
        }

        @Override
        public void onActivitySaveInstanceState (Activity activity, Bundle bundle)
        {
            // Here the bundle is the outgoing state Android is about to save, so listeners may
            // write into it.
            _activitySaveInstanceStateSignal.dispatch(new ActivityBundle(activity, bundle));
        }

        @Override
        public void onActivityDestroyed (Activity activity)
        {
            _activityDestroyedSignal.dispatch(activity);
        }
    }

    /**
     * Glue class for passing the activity and its corresponding bundle around. 
     */
    public static class ActivityBundle
    {
        public final Activity activity;
        public final Bundle bundle;
        
        public ActivityBundle(Activity activity, Bundle bundle)
        {
            this.activity = activity;
            this.bundle = bundle;
        }
    }

    /************************************************************************************
     * Public Methods
     ************************************************************************************/
    public Signal<Activity> getActivityStartedSignal()
    {
        // Exposed as the Signal type rather than SignalFactory.SignalImpl, the type this class
        // dispatches through.
        return _activityStartedSignal;
    }

    public Signal<Activity> getActivityResumedSignal()
    {
        return _activityResumedSignal;
    }

    public Signal<Activity> getActivityPausedSignal()
    {
        return _activityPausedSignal;
    }

    public Signal<Activity> getActivityStoppedSignal()
    {
        return _activityStoppedSignal;
    }
}
