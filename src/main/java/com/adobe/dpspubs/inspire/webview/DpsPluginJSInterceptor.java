/*
 * Maps a requested URL to a bundled asset path under www/ when the URL ends with a known Cordova
 * script name. The name list is built lazily on first lookup from two fixed names plus every file
 * entry read line by line from the bundled cordova_plugins.js. The list, the load flag and the
 * matcher are static, so one load serves every instance. The flag is set before reading, so
 * loading is tried once per process, even if reading fails.
 */
package com.adobe.dpspubs.inspire.webview;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
/**
 * This class is responsible for:
 *  1. Figuring out if an intercepted WebResourceResponse is a Cordova plugin javascript
 *  2. Return the asset path for the javascript (if it is a plugin javascript)
 */
public class DpsPluginJSInterceptor
{
    @Inject
    public DpsPluginJSInterceptor()
    {
    }

    public String getPluginJSAssetPath(String url)
    {
        // The first call loads the name list; later calls return at once.
        initialize();

        for (String js : _pluginJSList)
        {
            // Suffix match, first hit wins; for example, a url ending in /cordova.js maps to
            // www/cordova.js. url must be non-null.
            if (url.endsWith(js))
            {
                return "www/" + js;
            }
        }

        // Null means the url is not a known plugin script.
        return null;
    }

    private synchronized void initialize()
    {
        if (!_initialized.getAndSet(true))
        {

            InputStream cordovaPluginStream = null;
            try
            {
                _pluginJSList.add("cordova.js");
                _pluginJSList.add("cordova_plugins.js");

                cordovaPluginStream = MainApplication.getAppContext().getAssets().open("www/cordova_plugins.js");
                if (null != cordovaPluginStream)
                {
                    BufferedReader br = new BufferedReader(new InputStreamReader(cordovaPluginStream, StandardCharsets.UTF_8));
                    String line;
                    while ((line = br.readLine()) != null)
                    {
                        _m.reset(line);
                        if (_m.find())
                        {
                            // The substring starts one past the match end to skip the opening
                            // quote and drops the last two characters; for the line "file":
                            // "plugins/a/b.js", it yields plugins/a/b.js. It assumes the value is
                            // followed by exactly a closing quote and one more character.
                            String js = line.substring(_m.end() + 1, line.length() - 2);
                            _pluginJSList.add(js);
                        }
                    }
                }
            }
            catch (IOException e)
            {
                // The list keeps whatever names were added before the failure, including the two
                // fixed ones.
                DpsLog.e(DpsLogCategory.PLUGIN, "cordova_plugins.js could not be read");
            }
            finally
            {
                if (null != cordovaPluginStream)
                {
                    try
                    {
                        cordovaPluginStream.close();
                    }
                    catch (IOException e)
                    {
                        DpsLog.e(DpsLogCategory.PLUGIN, e, "InputStream for cordova_pluins.js could not be closed");
                    }
                }
            }
        }
    }

    private static final AtomicBoolean _initialized = new AtomicBoolean(false);
    private static List<String> _pluginJSList = new ArrayList<String>();

    /**
     * The pattern that helps us find plugin javascript files
     */
    private static final Pattern _p = Pattern.compile("\"file\": ");
    /**
     * Reused for every line through reset, so it is only used inside the one-time load.
     */
    private static final Matcher _m = _p.matcher("");
}
