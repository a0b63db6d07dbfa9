/*
 * Enumerates the logging categories, each holding an Android log tag and an on/off switch fixed
 * when the enum initializes. Every DpsLog method checks isEnabled before doing anything and passes
 * getTag to android.util.Log. As a result, a category constructed with false silences all of its
 * DpsLog calls.
 */
package com.adobe.dpspubs.inspire.debug.log;

/**
 * {@code enum} of all logging categories within Inspire
 * Many categories can be disabled by setting {@code _isEnabled} in each category's enum entry to 'false'
 * Logging levels can ONLY be changed in the code, at compile time
 * Note {@code DpsLogCategory} tags are limited to max of 23 characters
 */
public enum DpsLogCategory {
	ACTIVITY("ACTIVITY"),
	/**
	 * Passing false turns this category off; the one-argument constructor leaves a category on.
	 */
	ANALYTICS("ANALYTICS", false),
	ARTICLE_CONTROLLER("ARTICLE_CONTROLLER"),
	ARTICLE_PROCESSING("ARTICLE_PROCESSING"),
	ARTICLE_UPDATE("ARTICLE_UPDATE"),
	ARTICLE_VIEW("ARTICLE_VIEW"),	
	AUDIO("AUDIO"),
	AUTHENTICATION("AUTHENTICATION"),
	AUTH_VIEW("AUTH_VIEW"),
	BACKDOOR("BACKDOOR"),
	BITMAP_POOLING("BITMAP_POOLING", false),
	BROWSE_PAGE_DOWNLOAD("BROWSE_PAGE_DOWNLOAD"),
	BROWSE_VIEW("BROWSE_VIEW"),
	CHUNKS("CHUNKS"),
	/**
	 * The explicit true matches the default, so this entry behaves like the one-argument form.
	 */
	CHROME_CUSTOMIZATION("CHROME_CUSTOMIZATION", true),
	CONFIG("CONFIG"),	
	CONTENT_DOWNLOAD("CONTENT_DOWNLOAD"),
	CONTENT_LIFECYCLE("CONTENT_LIFECYCLE"),
	CONTENT_PROCESSING("CONTENT_PROCESSING"),
	CONTENT_UPDATE("CONTENT_UPDATE"),
	DATABASE("DATABASE"),
	DELIVERY("DELIVERY"),
	DOWNLOAD("DOWNLOAD"),
	IMAGE_SIZE_OPTIMIZATION("IMAGE_SIZE_OPTIMIZATION", false),	
	DRAWER("DRAWER"),
	ENTITLEMENT("ENTITLEMENT"),
	ENTITY_DOWNLOAD("ENTITY_DOWNLOAD"),		
	EXTERNAL_INTENT_HANDLER("EXTERNAL_INTENT_HANDLER"),
	FILE_PURGE("FILE_PURGE"),
	FILTERED_COLLECTIONS("FILTERED_COLLECTIONS"),
	FRAGMENT("FRAGMENT"),	
	GESTURE("GESTURE", false),
	HTML("HTML"),
	HUD("HUD"),
	HYPERLINKS("HYPERLINKS"),
	JS_BRIDGE("JS_BRIDGE"),
	LIBRARY_VIEW("LIBRARY_VIEW"),
	LOGGING("LOGGING"),		
	LOG_TEST("LOG_TEST"),
	MEMORY("MEMORY"),
	METERING("METERING"),
	MODEL("MODEL"),
	MSO("MSO"),
	NAVIGATION_CONTROLLER("NAVIGATION_CONTROLLER"),
	NETWORK("NETWORK"),
	OFFERS("OFFERS"),
	OPERATIONS("OPERATIONS"),
	OVERLAYS("OVERLAYS"),		
	PARSING("PARSING"),
	PAYWALL("PAYWALL"),
	PDF("PDF"),
	PDF_FIT_WIDTH("PDF_FIT_WIDTH"),
	PDF_HYPER_LINK("PDF_HYPER_LINK"),	
	PERFORMANCE("PERFORMANCE", false),	
	PINNING("PINNING"),
	PLUGIN("PLUGIN"),
	PLUGIN_APPLICATION("PLUGIN_APPLICATION"),
	PLUGIN_CONTEXT("PLUGIN_CONTEXT"),
	PLUGIN_DEVICE("PLUGIN_DEVICE"),
	PLUGIN_USER("PLUGIN_USER"),
	PREFETCH("PREFETCH"),
	PREFLIGHT("PREFLIGHT"),
	PROOFING("PROOFING"),
	PURCHASING("PURCHASING"),
	PUSH("PUSH"),
	RENDERER("RENDERER", false),
	SCROLL_VIEW("SCROLL_VIEW"),
	SETTINGS("SETTINGS"),
	SHARED_RESOURCE("SHARED_RESOURCE"),	
	TEMPORARY("TEMPORARY"),
	UPGRADE("UPGRADE"),
	UTILS("UTILS"),
	VIDEO("VIDEO"),
	VIEW_CONTROLLER("VIEW_CONTROLLER"),
	WEBVIEW("WEBVIEW"),
	;
	
	private final String _tag;
	/**
	 * Defaults to true and only the two-argument constructor changes it; with no setter, the value
	 * cannot change after initialization.
	 */
	private boolean _isEnabled = true;
	
	DpsLogCategory(String initTag) {
		// A null tag becomes INVALIDTAG, and a longer tag is cut to its first 23 characters. For
		// example, IMAGE_SIZE_OPTIMIZATION is exactly 23 characters and is kept whole.
		_tag = (null == initTag) ? "INVALIDTAG" : (initTag.length() > 23 ? initTag.substring(0, 23) : initTag);
	}

	DpsLogCategory(String initTag, boolean isEnabled) {
		this(initTag);
		// Runs after this(initTag), overwriting the true default set by the field initializer.
		_isEnabled = isEnabled;
	}
	
	/**
	 * @return {@code _isEnabled}
	 */
	public boolean isEnabled() {
		return _isEnabled;
	}

	/**
	 * @return {@code _tag}
	 */
	public String getTag() {
		return _tag;
	}
}
