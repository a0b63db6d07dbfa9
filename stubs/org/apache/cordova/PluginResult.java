/*
 * Stand-in for Apache Cordova (org.apache.cordova): only the members the app calls, written from
 * those calls.
 */
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A plugin's answer to one exec call. The message is kept as a JavaScript literal, ready for the
 * page's callback; a result without a message carries its status text.
 */
public class PluginResult
{
    public enum Status
    {
        NO_RESULT("No result"),
        OK("OK"),
        CLASS_NOT_FOUND_EXCEPTION("Class not found"),
        INVALID_ACTION("Invalid action"),
        JSON_EXCEPTION("JSON error"),
        ERROR("Error");

        private final String _text;

        Status(String text)
        {
            _text = text;
        }
    }

    private final Status _status;
    private final String _encodedMessage;
    private boolean _keepCallback = false;

    public PluginResult(Status status)
    {
        this(status, status._text);
    }

    public PluginResult(Status status, String message)
    {
        _status = status;
        _encodedMessage = JSONObject.quote(message);
    }

    public PluginResult(Status status, int message)
    {
        _status = status;
        _encodedMessage = Integer.toString(message);
    }

    public PluginResult(Status status, JSONObject message)
    {
        _status = status;
        _encodedMessage = message.toString();
    }

    public PluginResult(Status status, JSONArray message)
    {
        _status = status;
        _encodedMessage = message.toString();
    }

    /**
     * Gives the enum itself; Cordova's getStatus gives the status's ordinal as an int.
     */
    public Status getStatus()
    {
        return _status;
    }

    public String getEncodedMessage()
    {
        return _encodedMessage;
    }

    public void setKeepCallback(boolean keepCallback)
    {
        _keepCallback = keepCallback;
    }

    public boolean getKeepCallback()
    {
        return _keepCallback;
    }
}
