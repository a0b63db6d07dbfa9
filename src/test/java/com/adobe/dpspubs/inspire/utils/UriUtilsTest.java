/*
 * Checks where UriUtils.handleUri and the graph's ExternalIntentHandler send a link, by reading
 * the activities started from a plain Robolectric activity set as the app's current one.
 * Robolectric's package manager starts with no outside viewers, so each test first shows the case
 * with no handler, then registers activities through ShadowPackageManager and shows the intent
 * that resolves. getNextStartedActivity removes the intent it returns, so each check sees only the
 * launches made since the previous read.
 */
package com.adobe.dpspubs.inspire.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.adobe.dpspubs.inspire.InAppBrowserActivity;
import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.webview.HtmlPages;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/** Where a link goes: the in-app browser, an outside app, or a named browser for local HTML files. */
@RunWith(RobolectricTestRunner.class)
public class UriUtilsTest {
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private ShadowActivity _current;
    private ExternalIntentHandler _externalIntentHandler;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The launches are read from this activity's shadow, so it must be the app's current
        // activity before any link is handled.
        MainApplication.setCurrentActivity(activity);
        _current = shadowOf(activity);
        _externalIntentHandler = MainApplication.getApplication().getApplicationGraph().get(ExternalIntentHandler.class);
    }

    @Test
    public void webPagesOpenInTheAppOnlyWhenAskedAndOtherLinksGoToAnOutsideApp() {
        UriUtils.handleUri(null, null, Uri.parse("https://example.com/page"), true);
        Intent browser = _current.getNextStartedActivity();
        assertEquals(InAppBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://example.com/page", browser.getStringExtra("url"));

        // Nothing outside can view these yet.
        UriUtils.handleUri(null, null, Uri.parse("https://example.com/page"), false);
        UriUtils.handleUri(null, null, Uri.parse("https://example.com/report.pdf"), true);
        // One null check covers both calls above: while nothing views https, neither the plain
        // link nor the PDF starts anything.
        assertNull(_current.getNextStartedActivity());

        // Registers an outside activity for ACTION_VIEW on https only; from here on, both links
        // resolve to it.
        ComponentName outsideApp = HtmlPages.installOutsideApp("https");
        UriUtils.handleUri(null, null, Uri.parse("https://example.com/page"), false);
        assertView(outsideApp, "https://example.com/page", _current.getNextStartedActivity());
        // Not a web page, so not for the in-app browser even when asked.
        UriUtils.handleUri(null, null, Uri.parse("https://example.com/report.pdf"), true);
        assertView(outsideApp, "https://example.com/report.pdf", _current.getNextStartedActivity());
    }

    @Test
    public void localHtmlFilesGoToABrowserByNameAndMissingFilesNowhere() throws Exception {
        File page = _folder.newFile("page.html");
        // While nothing takes local HTML, a file that exists gives false, and so does a file that
        // is missing.
        assertFalse(_externalIntentHandler.handleUri(Uri.fromFile(page)));
        assertFalse(_externalIntentHandler.handleUri(Uri.fromFile(new File(_folder.getRoot(), "missing.html"))));

        // Registered under a fixed package and class. The opened intent must name this exact
        // component, so the check compares getComponent instead of resolving the intent.
        ComponentName chrome = new ComponentName("com.android.chrome", "com.android.chrome.Main");
        ShadowPackageManager packageManager = shadowOf(MainApplication.getAppContext().getPackageManager());
        packageManager.addActivityIfNotPresent(chrome);
        // VIEW of text/html over the file scheme in the default category; the started intent must
        // carry that same type, as checked below.
        IntentFilter localPages = new IntentFilter(Intent.ACTION_VIEW, "text/html");
        localPages.addCategory(Intent.CATEGORY_DEFAULT);
        localPages.addDataScheme("file");
        packageManager.addIntentFilterForActivity(chrome, localPages);
        assertTrue(_externalIntentHandler.handleUri(Uri.fromFile(page)));
        Intent opened = _current.getNextStartedActivity();
        assertEquals(chrome, opened.getComponent());
        assertEquals("text/html", opened.getType());

        // A path that exists only in its escaped form is opened under that form.
        Files.createFile(new File(_folder.getRoot(), "two%20words.html").toPath());
        // The requested name has a real space and is not on disk. The call returns true only
        // because the %20 form exists, and the started intent's path must be that escaped form.
        assertTrue(_externalIntentHandler.handleUri(Uri.fromFile(new File(_folder.getRoot(), "two words.html"))));
        assertEquals(new File(_folder.getRoot(), "two%20words.html").getPath(), _current.getNextStartedActivity().getData().getPath());
    }

    /**
     * Checks the action and the data, then that the package manager resolves the intent to the
     * given app, without requiring the intent to name a component itself.
     */
    private static void assertView(ComponentName app, String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(url), intent.getData());
        assertEquals(app, intent.resolveActivity(MainApplication.getAppContext().getPackageManager()));
    }
}
