/*
 * Drives a live CollectionActivity against the local content server and opens the HTML article. It
 * then feeds navto links straight to the NavigationController and checks which article holds focus
 * once each has settled. A link that should be dropped is shown by the focus staying where it was.
 * goto links are then sent for an application view and for the device browser, and the browser
 * link is checked through the Intent that Robolectric records as started.
 */
package com.adobe.dpspubs.inspire.collectionview.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.model.CollectionScrollPosition;
import com.adobe.dpspubs.inspire.webview.HtmlPages;
import com.adobe.dpspubs.inspire.webview.RecordingWebViewShadow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** How navto and goto links are read: the forms that move, the ones dropped, and the device browser link. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebViewShadow.class)
public class NavToGoToRulesTest {
    /**
     * Both fields are set inside the test and read by follow, so _context must be assigned before
     * follow is first called.
     */
    private CollectionActivity _activity;
    private CollectionContext _context;

    @After
    public void tearDown() throws Exception {
        // Runs after every test, pass or fail, so a failed assertion still stops the server that
        // the test started.
        AppRun.stopServer();
    }

    @Test
    public void navToAndGoToLinksAreReadByTheirForm() throws Exception {
        AppRun.startServer();
        _activity = AppRun.launch().get();
        HtmlPages.tapCard(_activity, "An HTML Article");
        _context = HtmlPages.pageOf(_activity, "html1").getDpsWebViewContext().getCollectionContext();
        NavigationController navigation = _context.getNavigationController();
        ShadowActivity shadow = shadowOf(_activity);
        // follow(null) reads the focus without moving, which gives the starting article.
        assertEquals("html1", follow(null));

        // Relative moves, an article by name alone, and collection/NAME/article/NAME in the
        // current collection.
        assertEquals("pdf1", follow("navto://relative/next"));
        assertEquals("html1", follow("navto://relative/previous"));
        assertEquals("fixed1", follow("navto://collection/top/article/fixed1"));
        assertEquals("html1", follow("navto://relative/first"));
        // An authority with no path is taken as an article name in the current collection.
        assertEquals("pdf1", follow("navto://pdf1"));
        assertEquals("pdf1", follow("navto://relative/current"));

        // Dropped: no authority, an unknown qualifier, two or four segments, an unknown or longer
        // relative move, a move before the first article, an article the collection does not
        // hold, and an opaque link.
        assertEquals("pdf1", follow("navto:/article/html1"));
        assertEquals("pdf1", follow("navto://magazine/html1"));
        assertEquals("pdf1", follow("navto://folio/article"));
        assertEquals("pdf1", follow("navto://folio/collection/top/article/fixed1"));
        assertEquals("pdf1", follow("navto://relative/sideways"));
        assertEquals("pdf1", follow("navto://relative/next/next"));
        // Moving to html1, the first article, lets the next link, a previous move before the first
        // article, be checked as a drop.
        assertEquals("html1", follow("navto://relative/first"));
        assertEquals("html1", follow("navto://relative/previous"));
        assertEquals("html1", follow("navto://article/nosuch"));
        assertEquals("html1", follow("navto:pdf1"));
        // None of the dropped links may have started another activity.
        assertNull(shadow.getNextStartedActivity());

        // goto names are case-sensitive; the device browser gets everything after "url=".
        navigation.handleGoToUri(Uri.parse("goto://applicationviewstate/settings"));
        // After both calls and 300 ms of run time no activity has been started, whichever case the
        // link uses.
        navigation.handleGoToUri(Uri.parse("goto://ApplicationViewState/Settings"));
        AppRun.runFor(300);
        assertNull(shadow.getNextStartedActivity());
        HtmlPages.installOutsideApp("https");
        // The url value keeps its own ? and &, so the whole remainder after url= must become the
        // intent's data, not just the first query parameter.
        navigation.handleGoToUri(Uri.parse("goto://DeviceBrowser?url=https://example.com/a?b=c&d=e"));
        Intent browser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.com/a?b=c&d=e"), browser.getData());
    }

    /** Follows the link (if any) as a page's link would, and returns the article then in focus. */
    private String follow(String link) {
        if (link != null) {
            _context.getNavigationController().handleNavToUri(Uri.parse(link));
            // The navigation is given 3000 ms to settle before the focus is read.
            AppRun.settle(_activity, 3000);
        }
        CollectionScrollPosition position = _context.getScrollPositionManager().getScrollPosition();
        return position.getViewableElements().get(position.getFocusIndex()).getContentElement().getName();
    }
}
