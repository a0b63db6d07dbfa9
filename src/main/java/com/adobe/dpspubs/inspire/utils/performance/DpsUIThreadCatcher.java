package com.adobe.dpspubs.inspire.utils.performance;

import android.os.Looper;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;

/**
 * Used to catch and report the usage of specific work on the UI/Main thread. Call the
 * DpsUIThreadCatcher.catchMeIfYouCan() where appropriate and it will be logged to
 * the console as a warning when called on the UI thread.
 */
public class DpsUIThreadCatcher
{
  private static int STACK_DEPTH = 4;
  /**
   * Indexes 0 to 2 are skipped so the report begins at the caller of catchMeIfYouCan.
   */
  private static int STACK_BEGIN_INDEX = 3;

  public static void catchMeIfYouCan()
  {
    // Only reports when PERFORMANCE logging is on and the current thread is the main looper's
    // thread.
    if (DpsLogCategory.PERFORMANCE.isEnabled() && Looper.myLooper() == Looper.getMainLooper())
    {
      int beginIndex = STACK_BEGIN_INDEX;
      // Example: begin 3 and depth 4 give the first frame at index 3, then frames 4 through 6 as
      // extra lines.
      int endIndex = STACK_BEGIN_INDEX + STACK_DEPTH;

      StackTraceElement[] stack = Thread.currentThread().getStackTrace();
      // Post-increment: the header uses index 3, and beginIndex becomes 4 for the loop below.
      int beginningIndex = beginIndex++;
      StackTraceElement firstElement = stack[beginningIndex];
      String methodName = firstElement.getMethodName();
      String className = firstElement.getClassName();
      DpsLog.w(DpsLogCategory.PERFORMANCE, "DpsUIThreadCatcher.catchMeIfYouCan: %s.%s is called on UI thread", className, methodName);
      for (int i = beginIndex; i < endIndex; i++)
      {
        DpsLog.w(DpsLogCategory.PERFORMANCE, stack[i].toString());
      }
    }
  }
}
