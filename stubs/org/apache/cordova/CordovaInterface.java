/*
 * Stand-in for Apache Cordova (org.apache.cordova): only the members the app calls, written from
 * those calls.
 */
package org.apache.cordova;

import android.content.Intent;

/**
 * The activity side of Cordova, as plugins see it.
 */
public interface CordovaInterface
{
    /**
     * Starts an activity whose result goes to the given plugin's onActivityResult.
     */
    void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);

    void setActivityResultCallback(CordovaPlugin plugin);

    Object onMessage(String id, Object data);
}
