package com.adobe.dpspubs.inspire.utils;

import android.content.SharedPreferences;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A single instance per object graph, so the lazily loaded SharedPreferences are shared.
 */
@Singleton
public class PreferencesService {

	private SharedPreferences _sharedPreferences = null;
	
	// Resource ids of the string keys for boolean preferences
	public static final int ANALYTICS_USAGE_TRACKING_STATUS = R.string.pref_track_usage;
    public static final int PUSH_ENABLED_STATUS = R.string.pref_push_notification;
    public static final int METERED_DOWNLOAD_STATUS = R.string.pref_metered_download;
	
	private SharedPreferencesFactory _sharedPreferencesFactory;

	@Inject
	public PreferencesService(SharedPreferencesFactory sharedPreferencesFactory) {
		_sharedPreferencesFactory = sharedPreferencesFactory;
	}

	public SharedPreferences getSharedPreferences() {
		if (_sharedPreferences == null) {
			// Lazily loaded and cached; this is not synchronized, though racing threads would
			// receive the same default preferences.
			_sharedPreferences = _sharedPreferencesFactory.getDefaultSharedPreferencesFromPreferenceManager();
		}
		return _sharedPreferences;
	}

	/**
	 * Store a simple String value against a string key
	 * 
	 * @param key
	 *            : Key to be looked up with
	 * @param variable
	 *            : The string value to be stored
	 */
	public void setString(String key, String variable) {
		getSharedPreferences().edit().putString(key, variable).apply();
	}

	/**
	 * Store a simple boolean value against the string key held by a string resource
	 * 
	 * @param strResId
	 *            : Resource id of the key to be looked up with
	 * @param isCode
	 *            : The boolean value to be stored
	 */
	public void setBoolean(int strResId, boolean isCode) {
		// Resolves the resource id to its string key through the application context.
		String key = MainApplication.getAppContext().getString(strResId);
		setBoolean(key, isCode);
	}

	/**
	 * Store a simple boolean value against a string key
	 * 
	 * @param key
	 *            : Key to be looked up with
	 * @param isCode
	 *            : The boolean value to be stored
	 */
	public void setBoolean(String key, boolean isCode) {
		getSharedPreferences().edit().putBoolean(key, isCode).apply();
	}

	/**
	 * Get a string value from shared preferences for string key
	 * 
	 * @param key
	 *            : The key of the value
	 * @return the string value stored in the shared preferences, or null if none is stored
	 */
	public String getString(String key) {
		// The contains check lets a missing key be told apart from a stored value, returning null
		// instead of a default.
		if (getSharedPreferences().contains(key)) {
			return getSharedPreferences().getString(key, null);
		}
		return null;
	}

	/**
	 * Get a boolean value from shared preferences for the string key held by a string resource
	 * 
	 * @param strResId
	 *            : Resource id of the key of the value
	 * @return the boolean value stored in the shared preferences, or null if none is stored
	 */
	public Boolean getBoolean(int strResId) {
		String key = MainApplication.getAppContext().getString(strResId);
		return getBoolean(key);
	}

	/**
	 * Get a boolean value from shared preferences for string key
	 * 
	 * @param key
	 *            : The key of the value
	 * @return the boolean value stored in the shared preferences, or null if none is stored
	 */
	public Boolean getBoolean(String key) {
		if (getSharedPreferences().contains(key)) {
			// The default false is never used, because contains() has already been checked.
			return getSharedPreferences().getBoolean(key, false);
		}
		return null;
	}

	/**
	 * Get a boolean value from shared preferences for string key
	 * 
	 * @param key
	 *            : The key of the value
	 * @param defaultValue
	 *            : The default boolean value in case the this value is not set
	 * @return the boolean value stored in the shared preferences
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		return getSharedPreferences().getBoolean(key, defaultValue);
	}
}
