/*
 * Cordova interface bound to the app's DpsActivity. Plugin activity launches go through
 * DpsActivity with this object as the target, and plugin messages are ignored. The one-argument
 * constructor supplies a new cached thread pool for plugin work.
 */
package com.adobe.dpspubs.inspire.webview;

import android.content.Intent;

import com.adobe.dpspubs.inspire.utils.DpsActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;

public class DpsCordovaInterfaceImpl extends CordovaInterfaceImpl
{

  private final DpsActivity _dpsActivity;

  public DpsCordovaInterfaceImpl(DpsWebViewContext dpsWebViewContext)
  {
    this(dpsWebViewContext, Executors.newCachedThreadPool());
  }

  public DpsCordovaInterfaceImpl(DpsWebViewContext dpsWebViewContext, ExecutorService threadPool)
  {
    super(dpsWebViewContext.getDpsActivity(), threadPool);
    _dpsActivity = dpsWebViewContext.getDpsActivity();
  }

  @Override
  public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode)
  {
    // The plugin is stored as the result callback before the launch so the result can reach it. If
    // the launch throws, the callback is cleared and the exception is rethrown.
    setActivityResultCallback(command);
    try
    {
      _dpsActivity.startActivityForResult(this, intent, requestCode, null);
    }
    catch (RuntimeException e)
    {
      activityResultCallback = null;
      throw e;
    }
  }

  /**
   * Returns null for every message id.
   */
  @Override
  public Object onMessage(String id, Object data)
  {
    // Do nothing
    return null;
  }
}
