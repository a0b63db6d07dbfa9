/*
 * A fragment with no content of its own that reports its start and stop to the application state
 * monitor, so foreground and background tracking counts it like an activity.
 */
package com.adobe.dpspubs.inspire.placeholder;

import android.support.v4.app.Fragment;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public class SdcardBrowserFragment extends Fragment implements TraceFieldInterface
{

  /**
   * Required by the trace interface; the trace passed in is discarded.
   */
  public void _nr_setTrace(Trace trace) {
     // no trace is kept
  }

	@Override
	public void onStart() {
	    super.onStart();
	    ApplicationStateMonitor.getInstance().activityStarted();
	}

	@Override
	public void onStop() {
	    super.onStop();
	    ApplicationStateMonitor.getInstance().activityStopped();
	}
}
