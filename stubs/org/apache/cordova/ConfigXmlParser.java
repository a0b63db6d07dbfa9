/*
 * Stand-in for Apache Cordova (org.apache.cordova): only the members the app calls, written from
 * those calls.
 */
package org.apache.cordova;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads the app's res/xml/config.xml:
 * <pre>
 * &lt;widget&gt;
 *     &lt;preference name="..." value="..."/&gt;
 *     &lt;feature name="Service"&gt;&lt;param name="android-package" value="plugin.Class"/&gt;&lt;/feature&gt;
 * &lt;/widget&gt;
 * </pre>
 */
public class ConfigXmlParser
{
    private static final String TAG = "ConfigXmlParser";

    private final CordovaPreferences _preferences = new CordovaPreferences();
    private final ArrayList<PluginEntry> _pluginEntries = new ArrayList<PluginEntry>();

    public void parse(Context context)
    {
        int id = context.getResources().getIdentifier("config", "xml", context.getPackageName());
        if (id == 0)
        {
            Log.e(TAG, "res/xml/config.xml is missing");
            return;
        }
        XmlResourceParser xml = context.getResources().getXml(id);
        try
        {
            String service = null;
            String pluginClass = null;
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next())
            {
                if (event == XmlPullParser.START_TAG)
                {
                    String tag = xml.getName();
                    // A content tag, which sets the start page in Cordova's parser, is ignored
                    // here.
                    if ("preference".equals(tag))
                    {
                        _preferences.set(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
                    }
                    else if ("feature".equals(tag))
                    {
                        service = xml.getAttributeValue(null, "name");
                        pluginClass = null;
                    }
                    else if ("param".equals(tag) && "android-package".equals(xml.getAttributeValue(null, "name")))
                    {
                        // Only the android-package param is read; Cordova also reads an onload
                        // param that makes the plugin load at startup, which this stub ignores.
                        pluginClass = xml.getAttributeValue(null, "value");
                    }
                }
                else if (event == XmlPullParser.END_TAG && "feature".equals(xml.getName()))
                {
                    if (service != null && pluginClass != null)
                    {
                        _pluginEntries.add(new PluginEntry(service, pluginClass));
                    }
                    service = null;
                }
            }
        }
        catch (XmlPullParserException | IOException e)
        {
            Log.e(TAG, "Cannot read res/xml/config.xml", e);
        }
        finally
        {
            xml.close();
        }
    }

    public CordovaPreferences getPreferences()
    {
        return _preferences;
    }

    public ArrayList<PluginEntry> getPluginEntries()
    {
        return _pluginEntries;
    }
}
