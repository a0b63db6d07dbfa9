/*
 * Stand-in for Apache Cordova (org.apache.cordova): only the members the app calls, written from
 * those calls. It takes any Activity, so the app's support-library activities can host it.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.ExecutorService;

public class CordovaInterfaceImpl implements CordovaInterface
{
    private final Activity _activity;

    /**
     * The plugin waiting for the result of the activity it started, if any.
     */
    protected CordovaPlugin activityResultCallback = null;

    /**
     * The app's plugins run their background work on their own executors, so the thread pool is
     * not kept.
     */
    public CordovaInterfaceImpl(Activity activity, ExecutorService threadPool)
    {
        _activity = activity;
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode)
    {
        setActivityResultCallback(command);
        _activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin)
    {
        activityResultCallback = plugin;
    }

    /**
     * Hands an activity result to the plugin waiting for it. Returns false when none waits.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        CordovaPlugin callback = activityResultCallback;
        activityResultCallback = null;
        if (callback == null)
        {
            return false;
        }
        callback.onActivityResult(requestCode, resultCode, intent);
        return true;
    }

    /**
     * Called once the web view's plugin manager exists. Nothing here waits for it.
     */
    public void onCordovaInit(PluginManager pluginManager)
    {
    }

    @Override
    public Object onMessage(String id, Object data)
    {
        // A message with id "exit" is ignored here; Cordova's CordovaInterfaceImpl finishes the
        // activity on it.
        return null;
    }
}
