package com.adobe.dpspubs.inspire.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.adobe.dpspubs.inspire.InAppBrowserActivity;
import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.DynamicBanner;
import com.adobe.dpspubs.inspire.model.DynamicContent;
import com.adobe.dpspubs.inspire.model.SharedResource;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.io.FilenameUtils;

/**
 * Provides utility methods for handling URIs.
 */
public final class UriUtils {

	@Inject
	public UriUtils() {
	}

	@Inject
	static ExternalIntentHandler _externalIntentHandler;
	@Inject
	static SharedResourceUtils _sharedResourceUtils;

	public static Uri stringToAndroidUri(final String uri) {
		return Uri.parse(uri);
	}

	/**
	 * A relative uri is appended to the base path, keeping its own fragment and query; an absolute
	 * uri is returned unchanged.
	 */
	public static Uri resolveUri(final Uri base, final String uri) {
		final Uri relativeUri = stringToAndroidUri(uri);
		if (!relativeUri.isAbsolute()) {
			final Uri.Builder builder = base.buildUpon();
			builder.appendEncodedPath(relativeUri.getEncodedPath());
			final String fragment = relativeUri.getEncodedFragment();
			// For file bases, the raw string is appended whole unless it ends in ".pdf#<digits>",
			// so only a PDF page fragment is split off as a real fragment.
			if (base.getScheme().equalsIgnoreCase("file") && (fragment == null || !uri.matches("^.*.[pP][dD][fF]#[0-9]+$"))) {
				return Uri.withAppendedPath(base, uri);
			}
			if (fragment != null) {
				builder.encodedFragment(fragment);
			}
			final String query = relativeUri.getEncodedQuery();
			if (query != null) {
				builder.encodedQuery(query);
			}
			return builder.build();
		}
		return relativeUri;
	}

	/**
	 * Converts an absolute file URI to a new File
	 * @param theUri The absolute file URI
	 * @return The newly created file
	 * @throws NullPointerException If the URI is null
	 * @throws IllegalArgumentException If the URI is relative or if the URI is absolute but it is not a file URI
	 */
	public static File fileFromUri(final Uri theUri) {
		// The null check comes first because isFileUri would otherwise fail on getScheme of a null
		// reference.
		if (theUri == null) {
			throw new NullPointerException("URI must not be null.");
		}
		if (theUri.isRelative() || !isFileUri(theUri)) {
			throw new IllegalArgumentException("The URI must be an absolute file URI.");
		}
		return new File(theUri.getPath());
	}

	/**
	 * @param theUri The URI
	 * @return True if the URI is an absolute file URI, false otherwise
	 */
	public static boolean isFileUri(final Uri theUri) {
		return "file".equalsIgnoreCase(theUri.getScheme());
	}
	
	public static boolean isHttpUri(final Uri theUri) {
		return "http".equalsIgnoreCase(theUri.getScheme()) || "https".equalsIgnoreCase(theUri.getScheme());
	}
	
	public static boolean isResolvableUri(final Uri theUri, NetworkUtils networkUtils) {
		// A file uri counts only if the file exists; http and https need the network; any other
		// scheme is always treated as resolvable.
		return (isFileUri(theUri) && fileFromUri(theUri).exists()) || (!isFileUri(theUri) && (!isHttpUri(theUri) || networkUtils.isOnline()));
	}

	/**
	 * Combines two parts of a path by ensuring only one "/" exists between the two parts
	 */
	public static String combinePathParts(final String part1, final String part2) {
		// Exactly one side has the slash, so plain concatenation gives one separator, e.g. "a/" +
		// "b" gives "a/b".
		if (part1.endsWith("/") && !part2.startsWith("/") || !part1.endsWith("/") && part2.startsWith("/")) {
			return part1 + part2;
		}
		if (part1.endsWith("/") && part2.startsWith("/")) {
			// Both have a slash, so one is dropped: "a/" + "/b" gives "a/b".
			return part1 + part2.substring(1);
		}
		return part1 + "/" + part2;
	}
	
	/**
	 * Returns the mime type associated with this URI, determined based on the extension
	 */
	public static String getMimeType(final Uri uri) {
		String extension = null; 
		if (UriUtils.isFileUri(uri)) {
			// File uris take the extension from the last path segment directly rather than from
			// the whole uri string.
			extension = FilenameUtils.getExtension(uri.getLastPathSegment());
		} else { 
			extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		}
		if (extension != null) {
			// Returns null when the extension is unknown to the platform map.
			return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		return null;
	}
	
	/**
	 * Opens a target Uri with an activity that can handle it
	 * @param contentElement the content element that contained the link to the target
	 * @param resources the shared resources of the content element
	 * @param uri the uri of the target to be opened
	 * @param preferInApp true if the intent to open the target should try to be handled by the in-app browser
	 */
	public static void handleUri(final ContentElement contentElement, final Map<String, SharedResource> resources, final Uri uri, final boolean preferInApp) {
		final String mimeType = getMimeType(uri);
		DpsLog.d(DpsLogCategory.UTILS, "handleUri uri=%s, openInApp=%b, mimeType=%s", uri, preferInApp, mimeType);
		// An unknown mime type is sent to the in-app browser as well as html types.
		if (preferInApp && (mimeType == null || mimeType.toLowerCase(Locale.ENGLISH).contains("html"))) {
			DpsLog.d(DpsLogCategory.UTILS, "Opening uri in the in-app browser.");
			final Activity currentActivity = MainApplication.getCurrentActivity();
			if (currentActivity != null) {
				final Intent i = new Intent(currentActivity, InAppBrowserActivity.class);
				i.putExtra("url", uri.toString());
				if (contentElement instanceof Article) {
					i.putExtra("articleId", contentElement.getId());
				} else if (contentElement instanceof DynamicBanner) {
					i.putExtra("dynamicBannerId", contentElement.getId());
				}
				if (resources != null && !resources.isEmpty()) {
					// Only the ids of the shared resources are passed, in the map's value order.
					final SharedResource[] extras = new SharedResource[resources.size()];
					resources.values().toArray(extras);
					final String[] extraIds = new String[extras.length];
					for (int i1 = 0; i1 < extraIds.length; i1++) {
						extraIds[i1] = extras[i1].getId();
					}
					i.putExtra("sharedResourceIds", extraIds);
				}
				// Brings an existing in-app browser to the front instead of stacking a new one.
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				currentActivity.startActivity(i);
			} else {
				DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open HTTP uri because the currentActivity is null");
			}
		} else {
			DpsLog.d(DpsLogCategory.UTILS, "Opening the uri with an external intent.");
			Uri finalUri = uri;
			// Only DynamicContent elements have shared resource uris rewritten before leaving the
			// app.
			if (contentElement instanceof DynamicContent) {
				finalUri = _sharedResourceUtils.convertSharedResourceUri((DynamicContent) contentElement, resources, uri);
			}
			_externalIntentHandler.handleUri(finalUri);
		}
	}
}
