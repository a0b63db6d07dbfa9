/*
 * Base activity that logs every lifecycle callback with the class name and hash code, and records
 * the latest callback in a state field read through isActivityStopped and isActivityResumed. On
 * start it registers itself as the application's current activity. On destroy it removes that
 * registration if it still points here, then cancels pending purchases. Results from started
 * activities go to a Cordova interface recorded by the startActivityForResult overload when the
 * request code matches, and always to the purchasing service. The base context is wrapped by
 * Calligraphy before the activity uses it.
 */
package com.adobe.dpspubs.inspire.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.purchasing.PurchasingService;
import com.adobe.dpspubs.inspire.webview.DpsCordovaInterfaceImpl;

import javax.inject.Inject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class DpsActivity extends AppCompatActivity
{
    enum ActivityState
    { UNINITIALIZED, CREATED, STARTED, RESUMED, PAUSED, STOPPED, DESTROYED }
    /**
     * Starts as UNINITIALIZED and is set after each super call. onRestart leaves it alone, so a
     * restart goes from STOPPED straight to STARTED in onStart. After onDestroy it is DESTROYED,
     * so isActivityStopped then returns false.
     */
    private ActivityState _activityState = ActivityState.UNINITIALIZED;
    
    /**
     * Filled by the members injector; the null checks in onDestroy and onActivityResult cover an
     * activity whose field was never injected.
     */
    @Inject PurchasingService _purchasingService;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onCreate()", this.getClass().getSimpleName(), hashCode());
        super.onCreate(savedInstanceState);
        _activityState = ActivityState.CREATED;
    }

    @Override
    protected void onStart()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onStart()", this.getClass().getSimpleName(), hashCode());
        super.onStart();
        _activityState = ActivityState.STARTED;
        // Stays set until this activity's onDestroy; onStop does not clear it.
        MainApplication.setCurrentActivity(this);
    }

    @Override
    protected void onResume()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onResume()", this.getClass().getSimpleName(), hashCode());
        super.onResume();
        _activityState = ActivityState.RESUMED;
    }

    @Override
    protected void onPause()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onPause(), isFinishing():%b", this.getClass().getSimpleName(), hashCode(), this.isFinishing());
        super.onPause();
        _activityState = ActivityState.PAUSED;
    }

    @Override
    protected void onStop()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onStop(), isChangingConfigurations():%b", this.getClass().getSimpleName(), hashCode(), this.isChangingConfigurations());
        super.onStop();
        _activityState = ActivityState.STOPPED;
    }

    @Override
    protected void onRestart()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onRestart()", this.getClass().getSimpleName(), hashCode());
        super.onRestart();
    }

    @Override
    protected void onDestroy()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onDestroy(), isFinishing():%b, isChangingConfigurations():%b", this.getClass().getSimpleName(), hashCode(), this.isFinishing(), this.isChangingConfigurations());
        // Runs before super.onDestroy and before purchases are cancelled.
        clearReferences();

        super.onDestroy();
        if (_purchasingService != null)
        {
            _purchasingService.cancelPurchases();
        }
        _activityState = ActivityState.DESTROYED;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onConfigurationChanged() - %s", this.getClass().getSimpleName(), hashCode(), newConfig.orientation);
        super.onConfigurationChanged(newConfig);
    }

    private class ActivityForResultRequest
    {
        public int requestCode;
        public DpsCordovaInterfaceImpl dpsCordovaInterface;
    }
    /**
     * Holds one pending request only, and each call to the startActivityForResult overload
     * replaces it. Nothing resets it when a result arrives, so later results with the same code
     * also reach that interface.
     */
    private ActivityForResultRequest _activityForResultRequest = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onActivityResult(), isFinishing():%b, isChangingConfigurations():%b", this.getClass().getSimpleName(), hashCode(), this.isFinishing(), this.isChangingConfigurations());
        super.onActivityResult(requestCode, resultCode, data);
        
        // Matching is by request code alone; with no pending request the Cordova interface is
        // skipped.
        if (null != _activityForResultRequest 
            && _activityForResultRequest.requestCode == requestCode)
        {
            _activityForResultRequest.dpsCordovaInterface.onActivityResult(requestCode, resultCode, data);
        }

        // The purchasing service is passed every result, whether or not it matched the pending
        // request.
        if (_purchasingService != null)
        {
        	_purchasingService.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onSaveInstanceState()", this.getClass().getSimpleName(), hashCode());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wrapping the base context lets Calligraphy apply its font handling to views inflated by
        // this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Records the caller before delegating, so onActivityResult can route the result back to it.
     */
    public void startActivityForResult(DpsCordovaInterfaceImpl dpsCordovaInterface, Intent intent, int requestCode, Bundle options)
    {
        _activityForResultRequest = new ActivityForResultRequest();
        _activityForResultRequest.dpsCordovaInterface = dpsCordovaInterface;
        _activityForResultRequest.requestCode = requestCode;
        super.startActivityForResult(intent, requestCode, options);
    }

    private void clearReferences()
    {
        //Clear the static reference to the currentActivity.
        Activity curActivity = MainApplication.getCurrentActivity();
        // The check protects a newer activity: if A starts B, B's onStart registers B before A's
        // onDestroy runs, and A then leaves B registered.
        if (this.equals(curActivity))
        {
            MainApplication.setCurrentActivity(null);
        }
    }
    
    public boolean isActivityStopped()
    {
        return _activityState == ActivityState.STOPPED;
    }

    public boolean isActivityResumed()
    {
        return _activityState == ActivityState.RESUMED;
    }
}
