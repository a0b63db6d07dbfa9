/*
 * Exercises a full pin started from the HUD icon. While the content server holds the second
 * article, it checks PinNotificationService's ongoing progress notification and the downloading
 * icon. After the release, it checks the completion notification, the downloaded icon and every
 * downloaded element on disk. It then stops the server, simulates a new process, relaunches, and
 * checks that the collection still opens pinned and that its first article loads from the pinned
 * files.
 */
package com.adobe.dpspubs.inspire.collectionview.pinning;

import static com.adobe.dpspubs.inspire.collectionview.pinning.PinRun.OFFLINE;
import static com.adobe.dpspubs.inspire.collectionview.pinning.PinRun.findText;
import static com.adobe.dpspubs.inspire.collectionview.pinning.PinRun.text;
import static com.adobe.dpspubs.inspire.collectionview.pinning.PinRun.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.collectionview.Screen;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.DynamicBanner;
import com.adobe.dpspubs.inspire.model.DynamicContent;
import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.adobe.dpspubs.inspire.model.FilteredCollection.PinState;
import com.adobe.dpspubs.standin.ContentServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Pin: the HUD pin icon downloads the collection (browse page, card images, pages, articles, banner) with PinNotificationService's progress then completion, and it stays pinned and opens when the app starts again with the stand-in stopped. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PinTest {
    private final PinRun _run = new PinRun();
    private ContentServer _server;
    /**
     * Reassigned after the simulated restart; the lambdas read this field, so they follow the new
     * activity.
     */
    private CollectionActivity _activity;

    @Before
    public void setUp() throws Exception {
        _server = AppRun.startServer();
        _activity = _run.launchToOffline();
    }

    @After
    public void tearDown() throws Exception {
        AppRun.stopServer();
    }

    @Test
    public void pinIconDownloadsTheCollectionAndItStaysPinnedWhenTheAppStartsAgainWithTheServerStopped() throws Exception {
        // Baseline: nothing is pinned yet, so the icon is the normal one.
        assertEquals(R.drawable.toolbar_download_normal, _run.pinIcon(_activity));

        // A pin held in progress.
        final FilteredCollection offline = _run.startHeldPin(_server, _activity);
        assertEquals(OFFLINE, offline.getTitle());
        // Polled because the progress notification is posted by the service, which only runs when
        // runUntil delivers its start intent.
        assertTrue(_run.runUntil(5000, () -> _run.progressNotification() != null
                && OFFLINE.equals(title(_run.progressNotification()))));
        Notification progress = _run.progressNotification();
        assertEquals(MainApplication.getResourceString(R.string.downloading), text(progress));
        // FLAG_ONGOING_EVENT keeps the progress notification from being dismissed while the pin
        // runs.
        assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Two articles to download, the first one done.
        assertEquals(2, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(1, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(offline.isPinStateSet(PinState.PIN_IN_PROGRESS));
        assertEquals(R.drawable.toolbar_download_downloading, _run.pinIcon(_activity));

        // Lets the held second article finish, so the pin can complete.
        _server.release();
        // Also waits for the harness to see the service stop itself, so no delivery is pending
        // when the file checks start.
        assertTrue(_run.runUntil(20000, () -> offline.isPinStateSet(PinState.PINNED)
                && _run.collectionNotification(offline) != null && !_run.serviceRunning()));
        assertEquals(MainApplication.getResourceString(R.string.pin_notification_download_complete),
                text(_run.collectionNotification(offline)));
        assertEquals(R.drawable.toolbar_download_downloaded, _run.pinIcon(_activity));

        // Downloaded: both pages, a card image per element, the articles and the dynamic banner.
        assertTrue(offline.getLeadingChunk().isComplete());
        assertTrue(offline.isDownloaded(FilteredCollection.DownloadPart.BROWSE_PAGE));
        List<String> names = new ArrayList<>();
        for (ContentElement element : PinRun.contentElements(offline)) {
            names.add(element.getName());
            // Only DynamicContent elements have an install root to check, and each root must hold
            // an index.html.
            if (element instanceof DynamicContent) {
                assertTrue(element.getName(), ((DynamicContent) element).isInstalled());
                assertTrue(element.getName(), new File(((DynamicContent) element).getRoot(), "index.html").isFile());
            }
        }
        // The order follows PinRun.contentElements: chunk order first, then element order within
        // each chunk.
        assertEquals("[off1, banner1, off2, promo1]", names.toString());
        // Index 3 in the list above is promo1, which must be the dynamic banner.
        assertTrue(PinRun.contentElements(offline).get(3) instanceof DynamicBanner);
        assertEquals(4, offline.getRoot().list().length);

        // The app started again (a new process) with the stand-in stopped: PinManager's start-up
        // check keeps the pin, the collection opens pinned, and so does its first article, from
        // the pinned files.
        String page = Uri.fromFile(new File(((DynamicContent) PinRun.contentElements(offline).get(0)).getRoot(), "index.html")).toString();
        // The file URL of off1's index.html is taken before the restart, while this collection
        // object is still the one that was pinned.
        _server.stop();
        Screen.freshProcess();
        // A fresh onCreate after freshProcess makes the application rebuild its state as it would
        // at a cold start.
        MainApplication.getApplication().onCreate();
        _activity = AppRun.launch().get();
        // true: the pin icon must show even with the server stopped.
        _run.openFromTop(_activity, OFFLINE, true);
        assertTrue(_run.runUntil(5000, () -> _run.pinIcon(_activity) == R.drawable.toolbar_download_downloaded));
        String shown = AppRun.visibleText(_activity.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Saved Story One") && shown.contains("Saved Story Two"));
        // The visible-text check above ensures findText finds the title, so tap is not given null.
        PinRun.tap(findText(_activity.getWindow().getDecorView(), "Saved Story One"));
        // Passes once any shown WebView's last loaded URL is the pinned file.
        assertTrue(_run.runUntil(15000, () -> webViewUrls(_activity.getWindow().getDecorView()).contains(page)));
    }

    /**
     * Collects, depth first, the last loaded URL of every shown WebView. Unlike findText, it keeps
     * descending into hidden groups and only skips hidden WebViews themselves.
     */
    private static List<String> webViewUrls(View view) {
        List<String> urls = new ArrayList<>();
        if (view instanceof WebView && view.isShown()) {
            urls.add(shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                urls.addAll(webViewUrls(((ViewGroup) view).getChildAt(i)));
            }
        }
        return urls;
    }
}
