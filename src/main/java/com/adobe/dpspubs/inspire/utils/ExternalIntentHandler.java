/*
 * Opens URIs and intents in other apps on the device. handleUriWithAnalytics records a click for
 * http URIs and then defers to handleUri. handleUri checks that a file URI points at an existing
 * file, retrying with a URL-escaped path, and chooses either browser-specific intents or a generic
 * VIEW intent based on the MIME type. Each intent goes to handleIntent, which uses the current
 * activity as the context. The private overload starts an intent only when the package manager
 * reports a matching activity. Every outcome comes back as a boolean, and failures are logged
 * rather than thrown.
 */
package com.adobe.dpspubs.inspire.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.analytics.AnalyticsTracker;
import com.adobe.dpspubs.inspire.articlemodel.parser.OverlayType;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;

import java.io.File;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Interface for opening intents with third-party applications. These intents will take the user outside of Inspire.
 */
@Singleton
public class ExternalIntentHandler {
	
	@Inject
	AnalyticsTracker _tracker;
	@Inject
	FileUtils _fileUtils;
	
	@Inject
	public ExternalIntentHandler() {
		// Fills the @Inject fields from the application graph at construction, so an instance made
		// directly with new still has a tracker and file utilities.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}
	
	public boolean handleUriWithAnalytics(Uri uri, String overlayName, OverlayType overlayType) {
		// Only URIs that UriUtils treats as http are counted, and they are labelled as going to
		// the in-device browser; other schemes skip tracking.
		if (UriUtils.isHttpUri(uri)) {
			_tracker.trackURLClick(uri.toString(), AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER, null);
		}
		
		return handleUri(uri);
	}
	
	public boolean handleUri(Uri uri) {
		boolean succeeded = false;

		boolean isFileUri = UriUtils.isFileUri(uri);
		if (isFileUri) {
			String path = uri.getPath();
			File file = new File(path);

			// A missing file may exist under its URL-escaped path, for example a name with a space
			// stored as %20. The escaped form is tried only when escaping changes the string;
			// otherwise the method returns false at once.
			if (!_fileUtils.fileExists(file)) {
				String escapedPath = _fileUtils.getEscapedPath(path);
				if (!path.equals(escapedPath)) {
					file = new File(escapedPath);
					if (_fileUtils.fileExists(file)) {
						// The URI is rebuilt from the escaped file, so the MIME lookup and the
						// intents below use the path that actually exists.
						uri = Uri.fromFile(file);
						DpsLog.w(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "Initial uri did not exist. Escaped path \"%s\" to \"%s\" to get a valid file.", path, escapedPath);
					} else {
						DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "File path and escaped file path do not exist. Unable to open with external intent. path=\"%s\", escapedPath=\"%s\"", path, escapedPath);
						return false;
					}
				} else {
					DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "File path does not exist. %s", path);
					return false;
				}
			}
		}

		String mimeType = UriUtils.getMimeType(uri);
		DpsLog.d(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "Opening uri with an external intent. uri=%s, mimeType=%s", uri, mimeType);

		// Local files whose MIME type contains html go to named browser activities. Lower-casing
		// with a fixed locale keeps the check independent of the device language, so both
		// text/html and application/xhtml+xml match.
		if (isFileUri && (mimeType != null) && mimeType.toLowerCase(Locale.ENGLISH).contains("html")) {
			DpsLog.d(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "Attempting to open the uri in a web browser.");
			// tries for chrome browser first
			Intent chromeIntent = new Intent(Intent.ACTION_VIEW);
			chromeIntent.setDataAndType(uri, mimeType);
			chromeIntent.setClassName("com.android.chrome", "com.android.chrome.Main");

			// tries for builtin browser last
			Intent builtinIntent = new Intent(Intent.ACTION_VIEW);
			builtinIntent.setDataAndType(uri, mimeType);
			builtinIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");

			// Short-circuit evaluation: the built-in browser is tried only when the Chrome intent
			// cannot be handled or no activity is available.
			if (handleIntent(chromeIntent) || handleIntent(builtinIntent)) {
				succeeded = true;
			}
		} else {
			DpsLog.d(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "Attempting to open the uri with a generic VIEW intent.");
			// Open all other file types with a generic intent.
			Intent more = new Intent();
			more.setAction(Intent.ACTION_VIEW);

			// File URIs carry an explicit type so that apps can match on it; for other URIs only
			// the data is set.
			if (UriUtils.isFileUri(uri)) {
				more.setDataAndType(uri, mimeType);
			} else {
				more.setData(uri);
			}

			if (handleIntent(more)) {
				succeeded = true;
			}
		}

		if (!succeeded) {
			DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No available activity for %s", uri);
		}

		return succeeded;
	}
	
	public boolean handleIntent(Intent intent) {
		boolean succeeded = false;
		// The current activity is used as the context; when there is none, nothing is launched and
		// the method returns false.
		Context context = MainApplication.getCurrentActivity();

		if (context == null) {
			DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No context available for the external intent: %s", intent.getDataString());
		} else {
			succeeded = handleIntent(intent, context);
		}

		return succeeded;
	}
	
	private boolean handleIntent(Intent intent, Context context) {
		boolean succeeded = false;
		// Querying first means an intent that no installed activity resolves is logged and
		// reported as false instead of being started.
		List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
		if (activities != null && !activities.isEmpty()) {
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, e);
			}
			
			succeeded = true;
		} else {
			DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No activities available that can perform intent: " + intent.getDataString());
		}
		
		return succeeded;
	}
}
