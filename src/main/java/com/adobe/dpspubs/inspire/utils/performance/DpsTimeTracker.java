package com.adobe.dpspubs.inspire.utils.performance;

import android.os.Looper;
import android.os.SystemClock;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;

/**
 * A Time Tracker for Runnables. This Class will allow tracking runtime of Runnables. The output is a
 * tag with the description and the runtime in milliseconds. This is only on when
 * PERFORMANCE logging is enabled.
 */
public class DpsTimeTracker
{
  private final String _description;
  private final boolean _uiThreadOnly;
  private final int _durThreshold;
  /**
   * Shared per instance, so overlapping start()/end() pairs on one tracker overwrite each other's
   * start time.
   */
  private long _startTime = 0;

  public DpsTimeTracker(String description, boolean uiThreadOnly, int durThreshold)
  {
    _description = description;
    _uiThreadOnly = uiThreadOnly;
    _durThreshold = durThreshold;
  }

  public void start()
  {
    if (DpsLogCategory.PERFORMANCE.isEnabled())
    {
      _startTime = SystemClock.uptimeMillis();
    }
  }

  public void end()
  {
    if (DpsLogCategory.PERFORMANCE.isEnabled())
    {
      boolean shouldLog = true;
      // With uiThreadOnly set, timings from any thread other than the main looper's thread are
      // dropped.
      if (_uiThreadOnly && Looper.getMainLooper() != Looper.myLooper())
      {
        shouldLog = false;
      }
      if (shouldLog)
      {
        // If PERFORMANCE was turned on between start() and end(), _startTime is still 0 or stale,
        // and the logged duration is meaningless.
        long durationMs = SystemClock.uptimeMillis() - _startTime;
        if (durationMs >= _durThreshold)
        {
          DpsLog.v(DpsLogCategory.PERFORMANCE, "DpsTimeTracker: %s = %d ms", _description, durationMs);
        }
      }
    }
  }
}
