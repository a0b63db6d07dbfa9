package com.adobe.dpspubs.inspire.debug.log;

import android.util.Log;
import android.widget.Toast;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.chrome.ChromeToast;
import com.adobe.dpspubs.inspire.model.Entity;

import java.net.UnknownHostException;
import java.util.Locale;

/**
 * {@code final} wrapper class around the android {@code Log} class. <br>
 * Receives Inspire's log method calls and routes them to the android {@code Log} class
 */
public final class DpsLog {
	/**
	 * Static-only utility; never instantiated.
	 */
	private DpsLog() {}

	/**
	 * Debug messages are not sent to {@code Log}.
	 * @param category the {@code DpsLogCategory} that the {@code logString} is pertinent to
	 * @param logString the string to log
	 * @param formatStringArgs arguments for the format
	 */
	public static void d(final DpsLogCategory category, final String logString, final Object... formatStringArgs) {
		// Debug and verbose output is dropped even for enabled categories, and the format
		// arguments are never formatted.
		if (category.isEnabled()) {		
		}
	}

	/**
	 * Debug messages are not sent to {@code Log}.
	 * @param category the {@code DpsLogCategory} that the {@code throwable} is pertinent to
	 * @param throwable the exception to log
	 * @param formatString the string to log
	 * @param formatStringArgs arguments for the format
	 */
	public static void d(final DpsLogCategory category, final Throwable throwable, final String formatString, final Object... formatStringArgs) {
		if (category.isEnabled()) {
		}
	}

	/**
	 * Debug messages are not sent to {@code Log}.
	 * @param category the {@code DpsLogCategory} that the {@code throwable} is pertinent to
	 * @param throwable the exception to log
	 */
	public static void d(final DpsLogCategory category, final Throwable throwable) {
		if (category.isEnabled()) {
		}
	}

	/**
	 * Verbose messages are not sent to {@code Log}.
	 * @param category the {@code DpsLogCategory} that the {@code logString} is pertinent to
	 * @param logString the string to log
	 * @param formatStringArgs arguments for the format
	 */
	public static void v(final DpsLogCategory category, final String logString, final Object... formatStringArgs) {
		if (category.isEnabled()) {
		}
	}

	/**
	 * Sends an error message to {@code Log}.
	 * @param category the {@code DpsLogCategory} that the {@code formatString} is pertinent to
	 * @param logString the string to log
	 * @param formatStringArgs arguments for the format
	 */
	public static void e(final DpsLogCategory category, final String logString, final Object... formatStringArgs) {
		// Formatting happens only for enabled categories. A null category throws
		// NullPointerException here and in every method except toast.
		if (category.isEnabled()) {
			Log.e(category.getTag(), createFormattedString(logString, formatStringArgs));
		}
	}	

	/**
	 * Sends an error message to {@code Log}.
	 * @param category the {@code DpsLogCategory} that the {@code throwable} is pertinent to
	 * @param throwable the exception to log
	 */
	public static void e(final DpsLogCategory category, final Throwable throwable) {
		if (category.isEnabled()) {
			// Android's Log prints an empty stack trace when an UnknownHostException is in the
			// cause chain. The wrapper hides it from that check so the trace still appears. Only a
			// direct instance is wrapped; one nested as a cause stays suppressed.
			if (throwable instanceof UnknownHostException) {
				// An empty message keeps the output to the tag and the stack trace.
				Log.e(category.getTag(), "", new DpsUnknownHostException((UnknownHostException) throwable));
			} else {
				Log.e(category.getTag(), "", throwable);
			}
		}
	}

	/**
	 * Sends an error message to {@code Log}.
	 * @param category the {@code DpsLogCategory} that the {@code throwable} is pertinent to
	 * @param throwable an exception to log
	 * @param formatString the string to log
	 * @param formatStringArgs arguments for the format
	 */
	public static void e(final DpsLogCategory category, final Throwable throwable, final String formatString, final Object... formatStringArgs) {
		if (category.isEnabled()) {
			if (throwable instanceof UnknownHostException) {
				Log.e(category.getTag(), createFormattedString(formatString, formatStringArgs), new DpsUnknownHostException((UnknownHostException) throwable));
			} else {
				Log.e(category.getTag(), createFormattedString(formatString, formatStringArgs), throwable);
			}
		}
	}

	/**
	 * Sends an informational message to {@code Log}.
	 * @param category the {@code DpsLogCategory} that the {@code logString} is pertinent to
	 * @param logString the string to log
	 * @param formatStringArgs arguments for the format
	 */
	public static void i(final DpsLogCategory category, final String logString, final Object... formatStringArgs) {
		if (category.isEnabled()) {
			Log.i(category.getTag(), createFormattedString(logString, formatStringArgs));
		}
	}	

	/**
	 * Sends a warning message to {@code Log}.
	 * @param category the {@code DpsLogCategory} that the {@code logString} is pertinent to
	 * @param logString the string to log
	 * @param formatStringArgs arguments for the format
	 */
	public static void w(final DpsLogCategory category, final String logString, final Object... formatStringArgs) {
		if (category.isEnabled()) {
			Log.w(category.getTag(), createFormattedString(logString, formatStringArgs));
		}
	}

	/**
	 * Sends a warning message to {@code Log}.
	 * @param category the {@code DpsLogCategory} that the {@code throwable} is pertinent to
	 * @param throwable the exception to log
	 */
	public static void w(final DpsLogCategory category, final Throwable throwable) {
		if (category.isEnabled()) {
			if (throwable instanceof UnknownHostException) {
				Log.w(category.getTag(), new DpsUnknownHostException((UnknownHostException) throwable));
			} else {
				Log.w(category.getTag(), throwable);
			}
		}
	}

	/**
	 * Sends a warning message to {@code Log}.
	 * @param category the {@code DpsLogCategory} that the {@code throwable} is pertinent to
	 * @param throwable an exception to log
	 * @param logString the string to log
	 * @param formatStringArgs arguments for the format
	 */
	public static void w(final DpsLogCategory category, final Throwable throwable, final String logString, final Object... formatStringArgs) {
		if (category.isEnabled()) {
			if (throwable instanceof UnknownHostException) {
				Log.w(category.getTag(), createFormattedString(logString, formatStringArgs), new DpsUnknownHostException((UnknownHostException) throwable));
			} else {
				Log.w(category.getTag(), createFormattedString(logString, formatStringArgs), throwable);
			}
		}
	}

	/**
	 * Sends a wtf message to {@code Log}.
	 * @param category the {@code DpsLogCategory} that the {@code logString} is pertinent to
	 * @param logString the string to log
	 * @param formatStringArgs arguments for the format
	 */
	public static void wtf(final DpsLogCategory category, final String logString, final Object... formatStringArgs) {
		if (category.isEnabled()) {
			Log.wtf(category.getTag(), createFormattedString(logString, formatStringArgs));
		}
	}	

	/**
	 * Sends a wtf message to {@code Log}.
	 * @param category the {@code DpsLogCategory} that the {@code throwable} is pertinent to
	 * @param throwable the exception to log
	 */
	public static void wtf(final DpsLogCategory category, final Throwable throwable) {
		if (category.isEnabled()) {
			if (throwable instanceof UnknownHostException) {
				Log.wtf(category.getTag(), new DpsUnknownHostException((UnknownHostException) throwable));
			} else {
				Log.wtf(category.getTag(), throwable);
			}
		}
	}

	/**
	 * Sends a wtf message to {@code Log}.
	 * @param category the {@code DpsLogCategory} that the {@code throwable} is pertinent to
	 * @param throwable an exception to log
	 * @param logString the string to log
	 * @param formatStringArgs arguments for the format
	 */
	public static void wtf(final DpsLogCategory category, final Throwable throwable, final String logString, final Object... formatStringArgs) {
		if (category.isEnabled()) {
			if (throwable instanceof UnknownHostException) {
				Log.wtf(category.getTag(), createFormattedString(logString, formatStringArgs), new DpsUnknownHostException((UnknownHostException) throwable));
			} else {
				Log.wtf(category.getTag(), createFormattedString(logString, formatStringArgs), throwable);
			}
		}
	}
	
	/**
	 * Wrapper for {@code Log} and a message using {@code ChromeToast}. <br> 
	 * Sends a warning message to {@code Log}.<br> 
	 * Shows a toasted text message with {@code ChromeToast}.
	 * @param category the {@code DpsLogCategory} that the {@code logString} is pertinent to
	 * @param cc the chrome customization used for the toast
	 * @param logString the string to log
	 * @param formatStringArgs arguments for the format
	 */
	public static void toast(final DpsLogCategory category, final ChromeCustomization cc, final String logString, final Object... formatStringArgs) {
		// Unlike the other methods, a null category is tolerated and simply logs nothing.
		if (category != null && category.isEnabled()) {
			String stringToLog = null;
			if (logString != null) {
				stringToLog = createFormattedString(logString, formatStringArgs);
			}
			// The log line is written even when there is nothing to show as a toast.
			Log.w(category.getTag(), stringToLog != null ? stringToLog : "");
			
			// Shown with the Application's Context
	        if (null != stringToLog) {
	        	// Uses the Application context so the toast does not depend on a live Activity.
	        	ChromeToast.show(MainApplication.getAppContext(), stringToLog, Toast.LENGTH_LONG, cc);
	        }
		}
	}
	
    /**
     * @param logString the format string
     * @param formatStringArgs arguments for the format
     * @return the formatted string - or - the error String upon exception
     */
    private static String createFormattedString(final String logString, final Object... formatStringArgs) {
        String formattedString;
        try {
            // formats with the US locale regardless of the device locale
            formattedString = String.format(Locale.US, logString, formatStringArgs);
        } catch (Exception e) {
            // A bad pattern, mismatched arguments or a null format string yields the exception
            // text instead of throwing, so a faulty log call cannot break its caller.
            formattedString = e.toString();
        }
        return formattedString;
    }

    /**
	 * @param entity the {@code Entity}
	 * @return the "name" portion or, if it has none, the "entityId" portion of {@code entity}
	 */
	public static String getName(final Entity<?> entity) {
		// Falls back to the entity id when the name is null. A null entity throws
		// NullPointerException.
		return entity.getName() != null ? entity.getName() : entity.getEntityId();
	}
}
