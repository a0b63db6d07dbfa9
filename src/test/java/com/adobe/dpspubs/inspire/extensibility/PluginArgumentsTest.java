/*
 * Builds a bare Cordova web view in a plain Activity, with plugins and preferences from the app's
 * config.xml. It then calls the plugin manager directly to check the error each plugin gives for
 * bad arguments, actions and services. Because this web view is not the viewer's, the tests also
 * pin which actions still work in it. Each exec waits for exactly one new script in the page
 * recorded by RecordingWebViewShadow and returns it.
 */
package com.adobe.dpspubs.inspire.extensibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.webview.HtmlPages;
import com.adobe.dpspubs.inspire.webview.RecordingWebViewShadow;

import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The plugins' errors for bad arguments, actions and services, and for a web view not the viewer's. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebViewShadow.class)
public class PluginArgumentsTest {
    private CordovaWebViewImpl _webView;
    private RecordingWebViewShadow _page;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SystemWebView view = new SystemWebView(activity, null);
        _page = HtmlPages.shadow(view);
        ConfigXmlParser config = new ConfigXmlParser();
        // Reads config.xml from the app's resources. Its plugin entries and preferences set up
        // both the engine and the web view.
        config.parse(activity);
        _webView = new CordovaWebViewImpl(new SystemWebViewEngine(view, config.getPreferences()));
        _webView.init(new CordovaInterfaceImpl(activity, null), config.getPluginEntries(), config.getPreferences());
    }

    @Test
    public void badArgumentsGetThePluginsErrorCodes() {
        // An empty token gets code 10. An absent argument fails the JSON read instead, and is
        // answered with the string JSON error rather than a number.
        assertEquals(error("10"), exec("CQMUser", "setAuthToken", "[\"\"]"));
        assertEquals(error("\"JSON error\""), exec("CQMUser", "setAuthToken", "[]"));
        assertEquals(error("10"), exec("CQMContext", "getEntity", "[\"\", \"article\", false]"));
        // layout and magazine are both refused with code 71 as entity types.
        assertEquals(error("71"), exec("CQMContext", "getEntity", "[\"top\", \"layout\", false]"));
        assertEquals(error("71"), exec("CQMContext", "getEntity", "[\"top\", \"magazine\", false]"));
        // width, height, entity id: a missing id, and an id that is no collection's
        assertEquals(error("0"), exec("CQMContext", "getThumbnailImage", "[100, 100]"));
        // Arguments are width, height and entity id. Code 0 is expected when the id is missing,
        // and code 11 for an id that names an article rather than a collection.
        assertEquals(error("11"), exec("CQMContext", "getBackgroundImage", "[100, 100, \"urn:p1:article:none\"]"));
    }

    @Test
    public void badActionsAndServicesAreRefused() {
        // An unknown action on a known service gets Invalid action, and an unknown service gets
        // Class not found.
        assertEquals(error("\"Invalid action\""), exec("CQMDevice", "getBatteryLevel", "[]"));
        assertEquals(error("\"Invalid action\""), exec("CQMUser", "deleteUser", "[]"));
        assertEquals(error("\"Class not found\""), exec("CQMCamera", "takePicture", "[]"));
        // The device's class needs no viewer; the application's info is given only to a page in
        // the viewer's own web view.
        assertEquals("window.cordova && cordova.nativeCallback(\"cb\", true, {\"class\":\"Phone\"}, false);", exec("CQMDevice", "getDeviceInfo", "[]"));
        assertEquals(error("\"Invalid action\""), exec("CQMApplication", "getApplicationInfo", "[]"));
    }

    @Test
    public void anUnknownCollectionHasNoEntitlementInfo() {
        // The argument is a list of [type, name] pairs. An unknown name still gives a success,
        // with an empty array.
        assertEquals("window.cordova && cordova.nativeCallback(\"cb\", true, [], false);",
                exec("CQMContext", "getEntitlementInfo", "[[[\"collection\", \"nosuchname\"]]]"));
    }

    private static String error(String message) {
        // Every answer in these tests uses the callback id cb, the one exec passes to the plugin
        // manager.
        return "window.cordova && cordova.nativeCallback(\"cb\", false, " + message + ", false);";
    }

    /** The page's exec call; returns the one answer the app sent back to the page. */
    private String exec(String service, String action, String args) {
        // Counts the scripts before the call, so only the new ones are taken as answers.
        int before = _page.getEvaluatedScripts().size();
        _webView.getPluginManager().exec(service, action, "cb", args);
        // Waits up to 100 steps of 20 ms, about two seconds, for the first new script, then
        // requires exactly one. A second script sent after the first has arrived would not be
        // seen.
        for (int i = 0; i < 100 && _page.getEvaluatedScripts().size() == before; i++) {
            AppRun.runFor(20);
        }
        List<String> answers = _page.getEvaluatedScripts().subList(before, _page.getEvaluatedScripts().size());
        assertTrue(service + "." + action + ": " + answers, answers.size() == 1);
        return answers.get(0);
    }
}
