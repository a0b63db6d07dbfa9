/*
 * Lets DpsLog print UnknownHostException traces: android.util.Log omits traces whose cause chain
 * holds one, so getCause hides the wrapped exception while printStackTrace prints its trace.
 */
package com.adobe.dpspubs.inspire.debug.log;

import java.io.PrintWriter;
import java.net.UnknownHostException;

/**
 * Wrapper for the UnknownHostException class that reports no cause
 */
class DpsUnknownHostException extends Exception {
	private final UnknownHostException _exception;

	public DpsUnknownHostException(UnknownHostException originalException) {
		super(originalException);
		_exception = originalException;
	}

	@Override
	public void printStackTrace(PrintWriter err) {
		_exception.printStackTrace(err);
	}

	@Override
	public Throwable getCause() {
		return null;
	}
}
