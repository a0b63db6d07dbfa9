/*
 * Runs the app against the test content server, opens the HTML article, and drives the page's
 * Cordova exec calls through HtmlPages, checking the JSON each plugin answers. Answers are the
 * JavaScript strings the app evaluates in the page. success() strips the nativeCallback wrapper
 * and requires a successful, final answer. The server is stopped after each test, whether it
 * passes or fails.
 */
package com.adobe.dpspubs.inspire.extensibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.webview.DpsSystemWebView;
import com.adobe.dpspubs.inspire.webview.HtmlPages;
import com.adobe.dpspubs.inspire.webview.RecordingWebViewShadow;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job: the article page's exec calls to each plugin, a watch that reports a change, and a bad action. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebViewShadow.class)
public class JavaScriptApiTest {

    @After
    public void tearDown() throws Exception {
        AppRun.stopServer();
    }

    @Test
    public void thePagesExecCallsGetTheAppsUsersEntitysAndDevicesInfo() throws Exception {
        // The exec calls come only after the card is tapped, the html1 page has finished loading
        // and the screen has settled.
        AppRun.startServer();
        CollectionActivity activity = AppRun.launch().get();
        HtmlPages.tapCard(activity, "An HTML Article");
        DpsSystemWebView webView = HtmlPages.pageOf(activity, "html1");
        HtmlPages.finishLoading(webView);
        AppRun.settle(activity, 3000);

        // An empty JSON array as arguments: getApplicationInfo takes none, and its id and version
        // must match the installed package.
        JSONObject app = success(HtmlPages.exec(webView, "CQMApplication", "getApplicationInfo", "[]"));
        PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        assertEquals(activity.getPackageName(), app.getString("id"));
        assertEquals(packageInfo.versionName, app.getString("version"));
        assertEquals(MainApplication.getViewerVersion(), app.getString("runtimeVersion"));
        assertTrue(app.getBoolean("isSocialSharingEnabled"));
        assertTrue(app.getBoolean("isAppSearchEnabled"));

        assertFalse(success(HtmlPages.exec(webView, "CQMUser", "getUserInfo", "[]")).getBoolean("isAuthenticated"));

        JSONObject context = success(HtmlPages.exec(webView, "CQMContext", "getInfo", "[]"));
        assertEquals("article", context.getString("type"));
        // Entities are identified by URNs of the form urn:p1:<type>:<name>. html1's next entity is
        // pdf1, and it has no previous entity, which comes back as JSON null.
        assertEquals("urn:p1:article:html1", context.getJSONObject("entity").getString("id"));
        assertEquals("An HTML Article", context.getJSONObject("entity").getJSONObject("metadata").getString("title"));
        assertEquals("urn:p1:view:top", context.getJSONObject("collection").getString("id"));
        assertEquals("urn:p1:article:pdf1", context.getJSONObject("nextEntity").getString("id"));
        assertTrue(context.isNull("previousEntity"));
        // The arguments are a JSON array: the entity's name, its type and a boolean.
        JSONObject entity = success(HtmlPages.exec(webView, "CQMContext", "getEntity", "[\"pdf1\", \"article\", false]"));
        assertEquals("A PDF Article", entity.getJSONObject("metadata").getString("title"));

        assertEquals("Phone", success(HtmlPages.exec(webView, "CQMDevice", "getDeviceInfo", "[]")).getString("class"));

        // A watch keeps its callback without an answer, then reports the change: here a token the
        // page hands over, which the entitlement service refuses, so nobody is signed in.
        assertEquals(null, HtmlPages.exec(webView, "CQMUser", "watchUserInfo", "[]"));
        // One setAuthToken call makes the app send two scripts, in this order: the watch's
        // callback with the change, then setAuthToken's own answer, marked as failed.
        List<String> answers = HtmlPages.execAll(webView, "CQMUser", "setAuthToken", "[\"token-1\"]");
        assertEquals(2, answers.size());
        // A watch answer ends with true, which keeps the page's callback for later changes, unlike
        // the false that success() requires.
        assertTrue(answers.get(0), answers.get(0).startsWith("window.cordova && cordova.nativeCallback(\"CQMUserwatchUserInfo\", true, "));
        assertTrue(answers.get(0), answers.get(0).endsWith(", true);"));
        // The change object is cut from the first { to the last }, between the status and the keep
        // flag.
        JSONObject change = new JSONObject(answers.get(0).substring(answers.get(0).indexOf('{'), answers.get(0).lastIndexOf('}') + 1));
        assertEquals("token-1", change.getString("authToken"));
        assertFalse(change.getBoolean("isAuthenticated"));
        // setAuthToken itself reports failure, and getUserInfo afterwards still says nobody is
        // signed in.
        assertTrue(answers.get(1), answers.get(1).startsWith("window.cordova && cordova.nativeCallback(\"CQMUsersetAuthToken\", false, "));
        assertFalse(success(HtmlPages.exec(webView, "CQMUser", "getUserInfo", "[]")).getBoolean("isAuthenticated"));

        // An action the plugin does not know gets a failed, final answer whose message is the
        // string Invalid action.
        assertEquals("window.cordova && cordova.nativeCallback(\"CQMApplicationgetPushToken\", false, \"Invalid action\", false);",
                HtmlPages.exec(webView, "CQMApplication", "getPushToken", "[]"));
    }

    /** The JSON of a successful, final answer to the page. */
    private static JSONObject success(String answer) throws Exception {
        // For an answer like nativeCallback("CQMContextgetInfo", true, {...}, false); the callback
        // id is skipped, leaving true, {...}, false); and the status and trailing flag are then
        // cut off to leave the JSON.
        String start = "window.cordova && cordova.nativeCallback(\"";
        assertTrue(answer, answer != null && answer.startsWith(start) && answer.endsWith(", false);"));
        // Looks for the quote, comma and space after the prefix, which ends the callback id
        // (service name followed by action), and skips those three characters.
        String rest = answer.substring(answer.indexOf("\", ", start.length()) + 3);
        assertTrue(answer, rest.startsWith("true, "));
        return new JSONObject(rest.substring("true, ".length(), rest.length() - ", false);".length()));
    }
}
