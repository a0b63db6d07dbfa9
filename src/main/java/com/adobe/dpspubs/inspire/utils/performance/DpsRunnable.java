package com.adobe.dpspubs.inspire.utils.performance;

/**
 * A Delegate for Runnables. This Delegate will allow tracking runtime of Runnables. The output is a
 * tag with the package.classname and the runtime in milliseconds. This is only on when
 * PERFORMANCE logging is enabled.
 */
public class DpsRunnable implements Runnable
{
  private final Runnable _runnable;
  private final DpsTimeTracker _timeTracker;
  /**
   * Durations below this many milliseconds are not logged. The tracker only logs when run()
   * executes on the main looper's thread.
   */
  private final int EXECUTION_THRESHOLD = 17;

  public DpsRunnable(Runnable _runnable)
  {
    this._runnable = _runnable;
    _timeTracker = new DpsTimeTracker("DpsRunnable: " + this._runnable.getClass().getName(), true, EXECUTION_THRESHOLD);
  }

  @Override
  public void run()
  {
    // The tracker reads the clock only while PERFORMANCE logging is enabled, so the wrapped
    // runnable's cost is unchanged otherwise.
    _timeTracker.start();
    _runnable.run();
    _timeTracker.end();
  }
}
