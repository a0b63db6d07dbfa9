package com.adobe.dpspubs.inspire.chrome;

/**
 * This class defines the different visible views in the app. The Views will
 * have a mapping to styles.
 * 
 */
public enum ChromeViewType {

	/**
	 * Application Style key.
	 */
	APP_STYLE("app"),

	/**
	 * Navigation bar style key.
	 */
	NAVIGATION_BAR_STYLE("navigationBar"),

	/**
	 * Article style key.
	 */
	ARTICLE("article"),

	/**
	 * Status bar style key.
	 */
	STATUS_BAR_STYLE("statusBar"),

	/**
	 * Search style key.
	 */
	SEARCH("search"),

	/**
	 * Toast fading text style key.
	 */
	TOAST_STYLE("toast"),

	/**
	 * Account style key.
	 */
	ACCOUNT("account"),

	/**
	 * Sign in style key.
	 */
	SIGN_IN("signin"),

	/**
	 * Paywall style key.
	 */
	PAYWALL_STYLE("paywall"),

	/**
	 * App Menu Style key.
	 */
	APP_MENU_STYLE("appMenu"),

	/**
	 * Loading style key.
	 */
	LOADING_STYLE("loading"),
	
	/**
	 * Pill Style key.
	 */
	UPDATE_PILL_STYLE("updateAvailableButton"),
	
	/**
	 * Settings style key.
	 */
	SETTINGS("settings");

	/**
	 * Key
	 */
	private final String text;

	/**
	 * Default constructor.
	 * 
	 * @param text
	 *            Key
	 */
	private ChromeViewType(final String text) {
		// The key is the string used to look up a style, such as "toast" for TOAST_STYLE.
		this.text = text;
	}

	/**
	 * Get the value for the key.
	 * 
	 * @return Value 
	 */
	@Override
	public String toString() {
		// This returns the lookup key, not the constant name, so any code that relies on toString
		// gets "navigationBar" and not "NAVIGATION_BAR_STYLE".
		return text;
	}
}
