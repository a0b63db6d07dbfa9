package com.adobe.dpspubs.inspire.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.adobe.dpspubs.inspire.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Stateless; each call resolves preferences through the application context.
 */
@Singleton
public class SharedPreferencesFactory {

	@Inject
	public SharedPreferencesFactory() {
	}

	/**
	 * Gets the named shared preferences of the app, opened with a Context.MODE_xxx value.
	 * 
	 * @param filename
	 *            The file name holding the preferences
	 * @param mode
	 *            The mode the preferences are stored
	 * @return the instance of the shared preferences
	 */

	public SharedPreferences getSharedPreferences(String filename, int mode) {
		return MainApplication.getAppContext().getSharedPreferences(filename, mode);
	}

    public SharedPreferences getDefaultSharedPreferencesFromPreferenceManager(){
        // Returns the app-wide default preferences file used by PreferencesService.
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
    }
}
