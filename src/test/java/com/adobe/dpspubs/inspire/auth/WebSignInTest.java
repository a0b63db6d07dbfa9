/*
 * Opens the integrator's web sign-in (server set to offerSignIn("3")) from the drawer and checks
 * the URL the app's web view was told to load, with its query parameters filled in. Robolectric's
 * web view loads nothing, so the test fetches that URL itself, reads the 302 redirect to the app's
 * own URL, and passes it to the web view's client. It then checks that the sign-in dialog has
 * closed, an alert with the web-error text is showing, and EntitlementService is not
 * authenticated.
 */
package com.adobe.dpspubs.inspire.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.net.Uri;
import android.webkit.WebView;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.entitlement.EntitlementScreens;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job: sign in through the integrator's web page (auth version 3), whose error redirect ends in the error shown. */
@RunWith(RobolectricTestRunner.class)
public class WebSignInTest {

    @After
    public void stopServer() throws Exception {
        AppRun.stopServer();
    }

    @Test
    public void theErrorRedirectEndsInTheErrorShown() throws Exception {
        AppRun.startServer().offerSignIn("3");
        CollectionActivity activity = AppRun.launch().get();

        EntitlementScreens.drawerItem(activity, activity.getString(R.string.menu_sign_in)).performClick();
        EntitlementScreens.settle(activity, 3000);
        // Looked up only after settle, since the fragment is committed asynchronously after the
        // click.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("WebViewAuthenticationFragment");
        assertNotNull("the web sign-in shows", dialog);
        WebView webView = (WebView) dialog.getView().findViewById(R.id.authentication_view);

        // the integrator's base URL with its {variables} filled in
        Uri page = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        // The query is stripped so the scheme, host, port and path can be compared exactly,
        // whatever order the parameters come in.
        assertEquals("http://127.0.0.1:8380/es/signin", page.buildUpon().clearQuery().build().toString());
        assertEquals("p1.reader", page.getQueryParameter("bundleId"));
        // The redirect URL is sent still as a template, braces included, so the integrator fills
        // in the error fields itself.
        assertEquals("aemm://auth{?errorCode,errorMessage,requestId}", page.getQueryParameter("redirectUrl"));
        // The uuid differs from run to run, so only its presence is checked.
        assertFalse(page.getQueryParameter("uuid").isEmpty());

        // the page refuses at once with a redirect to the app's URL; Robolectric's web view loads
        // nothing, so the test fetches the page and hands the redirect to the app's client
        HttpURLConnection connection = (HttpURLConnection) new URL(page.toString()).openConnection();
        // Redirects are not followed, so the 302 status and its Location header can be read;
        // following them would try to open the app's own URL.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        String redirect = connection.getHeaderField("Location");
        connection.disconnect();
        // The redirect carries errorCode "error", which is what drives the app down its error
        // path.
        assertEquals("error", Uri.parse(redirect).getQueryParameter("errorCode"));

        // The client returns false for this URL while still acting on it; what it does is checked
        // after settle.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
        EntitlementScreens.settle(activity, 3000);

        assertNull("the web sign-in is closed", activity.getFragmentManager().findFragmentByTag("WebViewAuthenticationFragment"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertTrue(alert.isShowing());
        assertNotNull(AppRun.findText(alert.getWindow().getDecorView(), activity.getString(R.string.authenticationWebError)));
        EntitlementService entitlementService = MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class);
        assertFalse(entitlementService.isAuthenticated());
    }
}
