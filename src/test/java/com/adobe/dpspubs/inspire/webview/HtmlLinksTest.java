/*
 * Loads the HTML article from the test server into the collection view and plays its links as the
 * page would. goto and navto URLs go straight to the web view client's shouldOverrideUrlLoading,
 * and new-window links go to the page's JavaScript interface. Started activities are read from the
 * collection activity's shadow, each after a short AppRun.runFor, because the links take effect
 * through work that must run first. One test carries the whole route, so order matters: settings,
 * share and search are checked while the article shows, navto then moves away, and the library
 * link comes last.
 */
package com.adobe.dpspubs.inspire.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.InAppBrowserActivity;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.collectionview.controller.LoadAt;
import com.adobe.dpspubs.inspire.library.settings.SettingsActivity;
import com.adobe.dpspubs.inspire.model.Article;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Job: an HTML article's navto, goto, new-window web and mail links, and the in-app browser they open. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebViewShadow.class)
public class HtmlLinksTest {

    @After
    public void tearDown() throws Exception {
        AppRun.stopServer();
    }

    @Test
    public void theArticlesLinksReachSettingsTheInAppBrowserAnOutsideAppArticlesAndCollections() throws Exception {
        AppRun.startServer();
        CollectionActivity activity = AppRun.launch().get();
        ShadowActivity collection = shadowOf(activity);
        HtmlPages.tapCard(activity, "An HTML Article");
        // "html1" is the article's entity name, not its title; pageOf matches it against the
        // content element's getName.
        DpsSystemWebView webView = HtmlPages.pageOf(activity, "html1");
        // The client is told that the page started and finished, and settle then lets the app
        // react, before any link is played.
        HtmlPages.finishLoading(webView);
        AppRun.settle(activity, 3000);
        DpsSystemWebViewClient client = webView.getDpsWebViewClient();
        // Looked up by the name the app registered it under; the cast fails if some other object
        // was registered there.
        DpsWebViewJavascriptInterface page = (DpsWebViewJavascriptInterface) HtmlPages.shadow(webView).getJavascriptInterface("_adobedps_native_overlay");
        // Installed before the first link, so the mail link and the in-app browser's external
        // button find an outside activity.
        ComponentName outsideApp = HtmlPages.installOutsideApp("http", "https", "mailto");

        // goto links open the settings, share the article and open the search.
        assertTrue(client.shouldOverrideUrlLoading(webView, "goto://ApplicationViewState/settings"));
        AppRun.runFor(300);
        // Only the started component is compared; the settings screen itself is never built here.
        assertEquals(SettingsActivity.class.getName(), collection.getNextStartedActivity().getComponent().getClassName());
        assertTrue(client.shouldOverrideUrlLoading(webView, "goto://ApplicationViewState/share"));
        AppRun.runFor(300);
        Intent share = collection.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "goto://ApplicationViewState/search"));
        AppRun.runFor(300);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Search starts no activity; it opens in place by expanding the toolbar's search item.
        assertTrue(toolbar.getMenu().findItem(R.id.search_button).isActionViewExpanded());

        // A plain web link loads in the article's own web view.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/"));

        // A web link to a new window opens the in-app browser on that page, for this article.
        page.openInNewWindow("https://example.com/");
        Intent browserIntent = collection.getNextStartedActivity();
        assertEquals(InAppBrowserActivity.class.getName(), browserIntent.getComponent().getClassName());
        assertEquals("https://example.com/", browserIntent.getStringExtra("url"));
        // The article id comes from the web view's own context, which ties the browser intent to
        // the article that asked for it.
        assertEquals(((Article) webView.getDpsWebViewContext().getContentElement()).getId(), browserIntent.getStringExtra("articleId"));
        // The browser is built from the captured intent, so its history and buttons work on
        // exactly this URL and article id.
        checkInAppBrowser(browserIntent, outsideApp);

        // A mail link goes to the outside app that views mailto.
        page.openInNewWindow("mailto:editor@example.com");
        Intent mail = collection.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals(Uri.parse("mailto:editor@example.com"), mail.getData());

        // navto links move to another article of the collection, then open another collection.
        assertTrue(client.shouldOverrideUrlLoading(webView, "navto://article/pdf1"));
        // The longer settle gives the move to the PDF article time to complete before its title is
        // looked for in the visible text.
        AppRun.settle(activity, 8000);
        assertTrue(AppRun.visibleText(activity.getWindow().getDecorView()).contains("A PDF Article"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "navto://collection/child"));
        AppRun.settle(activity, 10000);
        // "First Story" can only be visible once the child collection has opened, so a still
        // longer settle precedes this check.
        assertTrue(AppRun.visibleText(activity.getWindow().getDecorView()).contains("First Story"));

        // The library link starts the app again at its top-level content.
        assertTrue(client.shouldOverrideUrlLoading(webView, "goto://ApplicationViewState/library"));
        AppRun.runFor(300);
        Intent home = collection.getNextStartedActivity();
        assertEquals(CollectionActivity.class.getName(), home.getComponent().getClassName());
        // load_at is a serialized LoadAt, so it is cast before its type is read; the library link
        // must restart at the top-level content.
        assertEquals(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, ((LoadAt) home.getSerializableExtra("load_at")).getType());
    }

    /** The in-app browser shows the page, goes back and forward, reloads, and opens the page outside. */
    private static void checkInAppBrowser(Intent intent, ComponentName outsideApp) {
        // setup takes the activity through create, start and resume, so the intent's URL has been
        // loaded by the time the shadow is read.
        InAppBrowserActivity browser = Robolectric.buildActivity(InAppBrowserActivity.class, intent).setup().get();
        WebView webView = (WebView) browser.findViewById(R.id.in_app_browser_web_view);
        RecordingWebViewShadow page = HtmlPages.shadow(webView);
        assertEquals("https://example.com/", page.getLastLoadedUrl());
        assertTrue(page.getWebViewClient() instanceof InAppBrowserClient);

        // The reader followed a link in the page, which has loaded.
        page.pushEntryToHistory("https://example.com/");
        // Two entries are pushed with the second current, so back has a page to return to, and
        // forward has one only after back.
        page.pushEntryToHistory("https://example.com/more");
        page.setProgress(100);
        // Progress 100 is set on the shadow and also passed through the browser's own chrome
        // client, so the buttons are pressed on a page that has finished loading.
        page.getWebChromeClient().onProgressChanged(webView, 100);
        View bar = browser.getSupportActionBar().getCustomView();
        bar.findViewById(R.id.action_bar_in_app_back_button).performClick();
        assertEquals(1, page.getGoBackInvocations());
        assertEquals("https://example.com/", webView.getUrl());
        bar.findViewById(R.id.action_bar_in_app_forward_button).performClick();
        assertEquals(1, page.getGoForwardInvocations());
        assertEquals("https://example.com/more", webView.getUrl());
        // With loading finished, a press of this button must count as exactly one reload.
        bar.findViewById(R.id.action_bar_in_app_cancel_refresh_button).performClick();
        assertEquals(1, page.getReloadInvocations());
        bar.findViewById(R.id.action_bar_in_app_external_button).performClick();
        Intent outside = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        // After back and then forward the current page is the second entry, and that is the page
        // the external button hands to the outside app.
        assertEquals(Uri.parse("https://example.com/more"), outside.getData());
        assertEquals(outsideApp, outside.resolveActivity(browser.getPackageManager()));
    }
}
