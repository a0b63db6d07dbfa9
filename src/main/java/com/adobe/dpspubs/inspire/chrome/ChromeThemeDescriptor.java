package com.adobe.dpspubs.inspire.chrome;

import java.util.Map;

/**
 * Stores the styling theme data in a descriptor.
 * 
 */
public class ChromeThemeDescriptor {

	/**
	 * Stores the general styles.
	 */
	public Map<String, ChromeStyleDescriptor> styles;

	/**
	 * Stores the views visibility.
	 */
	public Map<String, Map<String, String>> views;

	/**
	 * Stores the HUD visibilities.
	 */
	public Map<String, String> hudVisiblity;

	/**
	 * Stores the menu visibility.
	 */
	public String menuVisibility;

	/**
	 * Stores whether the sign in is visible or not.
	 */
	public String signInVisibility;

	/**
	 * Stores the name of the theme.
	 */
	public String name;

}
