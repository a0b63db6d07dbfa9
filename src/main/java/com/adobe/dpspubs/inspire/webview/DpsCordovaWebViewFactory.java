/*
 * Builds a Cordova webview for a piece of DPS content. Preferences and plugins start empty and are
 * replaced by those parsed from the app's config.xml when there is no article or extensibility is
 * on for it. A new DpsSystemWebView is wrapped in a DpsSystemWebViewEngine and a
 * DpsCordovaWebViewImpl, initialized once, and its plugin manager is handed to the Cordova
 * interface. A count of active webviews goes up on each creation and down on each release, both
 * under the lock of _webViewPool.
 */
package com.adobe.dpspubs.inspire.webview;

import android.app.Activity;
import android.content.Context;

import com.adobe.dpspubs.inspire.collectionview.DynamicContentContext;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.utils.ExtensibilityUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginEntry;

@Singleton
public class DpsCordovaWebViewFactory
{
    @Inject
    public DpsCordovaWebViewFactory(BackgroundExecutor executor)
    {
    }

    public DpsCordovaWebView createDpsCordovaWebView(DpsWebViewContext dpsWebViewContext)
    {
        /*
        Create CordovaPreferences and Plugins List to use for initializing the CordovaWebView
         */
        CordovaPreferences preferences = new CordovaPreferences();
        // These empty defaults are what the webview gets when extensibility is off for the
        // article: no preferences and no plugins.
        ArrayList<PluginEntry> pluginEntries = new ArrayList<PluginEntry>();

        DynamicContentContext contentContext = dpsWebViewContext.getContentContext();
        // A missing content context counts as no article, which sends creation down the config.xml
        // path.
        ContentElement article = contentContext == null ? null : contentContext.getDynamicContent();

        CordovaInterfaceImpl cordovaInterface = new DpsCordovaInterfaceImpl(dpsWebViewContext);

        /*
        If there is no article or extensibility is enabled, parse the config.xml and initialize the
        CordovaPreferences and get the list of plugins.
         */
        if (article == null || _extensibilityUtils.isExtensibilityEnabled(article))
        {
            Activity activity = dpsWebViewContext.getDpsActivity();

            ConfigXmlParser parser = new ConfigXmlParser();
            // Parsing needs the activity as its Context.
            parser.parse(activity);
            preferences = parser.getPreferences();
            // Makes the launching intent's extras available to the preferences alongside the
            // parsed values.
            preferences.setPreferencesBundle(activity.getIntent().getExtras());
            pluginEntries = parser.getPluginEntries();
        }

        DpsSystemWebViewEngine engine = new DpsSystemWebViewEngine(getWebView(dpsWebViewContext), preferences);
        DpsCordovaWebView dpsWebView = new DpsCordovaWebViewImpl(engine);

        // Init runs at most once per webview; the same preferences and plugin list go to both the
        // engine and init.
        if (!dpsWebView.isInitialized())
        {
            dpsWebView.init(cordovaInterface, pluginEntries, preferences);
        }

        // Needs the plugin manager that init creates, so it must come after init.
        cordovaInterface.onCordovaInit(dpsWebView.getPluginManager());

        return dpsWebView;
    }

    public void prime(Context context)
    {
    }

    /**
     * Lowers the active count under the same lock that guards creation, keeping the counter
     * consistent across threads.
     */
    public void releaseWebView(DpsCordovaWebView dpsWebView)
    {
        synchronized (_webViewPool)
        {
            DpsLog.d(DpsLogCategory.WEBVIEW, "WebView Released");
            DpsSystemWebViewEngine sysWebView = (DpsSystemWebViewEngine) dpsWebView.getEngine();
            sysWebView.getWebView();
            --_activeWebViews;
        }
    }

    private DpsSystemWebView getWebView(DpsWebViewContext dpsWebViewContext)
    {
        // Every call builds a fresh view; the log text reflects that no pooled view is handed out
        // here.
        synchronized (_webViewPool)
        {
            DpsLog.d(DpsLogCategory.WEBVIEW, "WebView Created - Pool Exhausted");
            DpsSystemWebView newWebView = createWebView(dpsWebViewContext.getDpsActivity());
            // Attaches the DPS context so the view can reach it later.
            newWebView.setContext(dpsWebViewContext);
            return newWebView;
        }
    }

    private DpsSystemWebView createWebView(Context context)
    {
        // Only called from getWebView, so this increment runs inside the _webViewPool lock.
        ++_activeWebViews;
        DpsSystemWebView newWebView = new DpsSystemWebView(context);
        return newWebView;
    }

    /**
     * Serves as the monitor for creation and release.
     */
    private final Stack<DpsSystemWebView> _webViewPool = new Stack<DpsSystemWebView>();
    private int _activeWebViews = 0;
    
    /**
     * Set by the generated adapter after construction, so it is unavailable in the constructor.
     */
    @Inject
    ExtensibilityUtils _extensibilityUtils;
}
