/*
 * Stand-in for Apache Cordova (org.apache.cordova): only the members the app calls, written from
 * those calls.
 */
package org.apache.cordova;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Preferences from res/xml/config.xml, with the launching intent's extras layered over them.
 */
public class CordovaPreferences
{
    private final Map<String, String> _preferences = new HashMap<String, String>();
    private Bundle _preferencesBundle = null;

    public void set(String name, String value)
    {
        // Names are kept as given, so lookups here are case-sensitive; Cordova lowercases names in
        // set and getString.
        _preferences.put(name, value);
    }

    /**
     * Extras given here win over config.xml values of the same name. May be null.
     */
    public void setPreferencesBundle(Bundle extras)
    {
        _preferencesBundle = extras;
    }

    public String getString(String name, String defaultValue)
    {
        if (_preferencesBundle != null && _preferencesBundle.get(name) != null)
        {
            return _preferencesBundle.get(name).toString();
        }
        String value = _preferences.get(name);
        return value != null ? value : defaultValue;
    }
}
