/*
 * Stand-in for Apache Cordova (org.apache.cordova): only the members the app calls, written from
 * those calls.
 */
package org.apache.cordova;

/**
 * A plugin named in res/xml/config.xml: the service name the page's exec calls use, and the
 * plugin's class.
 */
public class PluginEntry
{
    public final String service;
    public final String pluginClass;

    public PluginEntry(String service, String pluginClass)
    {
        this.service = service;
        // Lacks Cordova's onload flag for eager loading.
        this.pluginClass = pluginClass;
    }
}
