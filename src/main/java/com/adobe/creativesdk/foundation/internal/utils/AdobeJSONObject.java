package com.adobe.creativesdk.foundation.internal.utils;

import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class AdobeJSONObject.
 */
public class AdobeJSONObject {

    /** The json object. */
    JSONObject jsonObject;

    /**
     * Instantiates a new adobe json object.
     *
     * @param data the data
     * @throws JSONException the jSON exception
     */
    public AdobeJSONObject(String data) throws JSONException {
        // Throws JSONException for text that is not a JSON object.
        jsonObject = new JSONObject(data);
    }

    /**
     * Gets the string.
     *
     * @param id the id
     * @return the string
     */
    public String getString(String id) {
        // Returns null both when the key is absent and when its value cannot be read as a string,
        // so callers cannot tell the two apart.
        String value = null;
        if (jsonObject.has(id)) {
            try {
                // JSONObject.getString coerces non-string values such as numbers to their text
                // form.
                value =  jsonObject.getString(id);
            } catch (JSONException e) {
                AdobeLogger.log(Level.ERROR , AdobeJSONObject.class.getName(), "Error during getString operation", e);
                value = null;
            }
        }
        return value;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString(){
    	return jsonObject.toString();
    }

    /**
     * Checks for.
     *
     * @param key the key
     * @return true, if successful
     */
	public boolean has(String key) {
		return jsonObject.has(key);
	}
}
