/*
 * Robolectric tests that drive CollectionActivity against a local content server, using the Screen
 * helpers to tap, swipe and poll the view tree until a condition holds or a timeout fails the
 * test. Two tests check navigation between browse pages and the article pager, plus what requests
 * follow a sign-in. The other two serve a writable copy of the sample, edit its JSON to publish a
 * new collection version, then have the app find it by a pull-down or by pausing and resuming the
 * activity. Servers started here are stopped in tearDown so the next test can start its own.
 */
package com.adobe.dpspubs.inspire.collectionview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.browseview.view.BrowseView;
import com.adobe.dpspubs.inspire.browseview.view.UpdatePill;
import com.adobe.dpspubs.inspire.collectionview.view.DpsSwipeRefreshView;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.standin.ContentServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Browsing: a card opens the article pager or the child browse page; swipe, back and up; pull-to-refresh and the update pill. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseTest {
    /**
     * Set only by serveACopyOfTheSample; null in tests that use the default server.
     */
    private ContentServer _copyServer;

    @After
    public void tearDown() throws Exception {
        if (_copyServer != null) {
            _copyServer.stop();
        }
        // The default server is stopped in every test, including those that stopped it early
        // themselves.
        AppRun.stopServer();
    }

    @Test
    public void cardsOpenTheArticlePagerAndTheChildBrowsePageAndBackAndUpReturn() throws Exception {
        Screen.freshProcess();
        AppRun.startServer();
        final CollectionActivity activity = AppRun.launch().get();
        Screen.waitForText(activity, "A PDF Article", 30000);

        // an article card opens the pager of the collection's articles at that article
        Screen.card(activity, "A PDF Article").performClick();
        Screen.waitFor(activity, "the PDF article", 20000, titleIs(activity, "A PDF Article"));
        // The pager is one fragment on the back stack; back must bring the count back to 0.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertNull(Screen.card(activity, "A PDF Article"));

        // a swipe goes on to the next article
        Screen.swipeToNext(activity);
        Screen.waitFor(activity, "the next article", 10000, titleIs(activity, "A Fixed Layout Article"));

        // back returns to the browse page
        Screen.pressBack(activity);
        Screen.waitFor(activity, "the browse page", 10000, titleIs(activity, "Top Stories"));
        assertNotNull(Screen.card(activity, "A PDF Article"));
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        // the child collection's card opens its browse page; up returns
        Screen.card(activity, "More Stories").performClick();
        Screen.waitForText(activity, "First Story", 20000);
        assertEquals("More Stories", Screen.title(activity).toString());
        assertNotNull(Screen.card(activity, "Second Story"));
        Screen.tapToolbarNavigation(activity);
        Screen.waitFor(activity, "the top browse page", 10000, titleIs(activity, "Top Stories"));
        assertNotNull(Screen.card(activity, "An HTML Article"));
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void browsePagesLeftByUpNoLongerUpdateWhenTheReaderSignsIn() throws Exception {
        Screen.freshProcess();
        ContentServer server = AppRun.startServer();
        // The server is set up to offer sign-in before launch, so the later signInDevice can take
        // effect.
        server.offerSignIn("2");
        ActivityController<CollectionActivity> controller = AppRun.launch();
        CollectionActivity activity = controller.get();
        Screen.waitForText(activity, "A PDF Article", 30000);

        // More Stories' page comes with its neighbour Offline Reading; up leaves both
        Screen.card(activity, "More Stories").performClick();
        Screen.waitForText(activity, "First Story", 20000);
        Screen.tapToolbarNavigation(activity);
        Screen.waitFor(activity, "the top browse page", 10000, titleIs(activity, "Top Stories"));
        // Gives background work started by leaving the child page time to finish before the device
        // is signed in.
        AppRun.runFor(3000);

        // the app finds the device signed in when it comes back; no page holds Offline Reading, so none asks for it
        server.signInDevice();
        // Requests for the Offline Reading view are held; awaitHeldRequest reports whether one
        // arrived, which would mean a page left by up still refreshed.
        server.hold("/edge/publication/p1/view/offline");
        // Pausing and stopping, then restarting and resuming the controller, is how the app comes
        // back to the foreground and checks the sign-in.
        controller.pause().stop();
        controller.restart().start().resume();
        AppRun.runFor(8000);
        assertTrue(MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class).isAuthenticated());
        assertFalse("Offline Reading is asked for", server.awaitHeldRequest(1));
    }

    /** The content server serves a copy of the sample, which the test then publishes anew: its folder. */
    private File serveACopyOfTheSample() throws Exception {
        Screen.freshProcess();
        // The default server is stopped before the copy's server takes ContentServer.DEFAULT_PORT.
        AppRun.startServer().stop();
        File root = AppRun.sampleCopy("browse-content");
        _copyServer = new ContentServer(root);
        _copyServer.start(ContentServer.DEFAULT_PORT);
        return root;
    }

    @Test
    public void pullingTheBrowsePageDownShowsItsNewVersion() throws Exception {
        final File root = serveACopyOfTheSample();
        ActivityController<CollectionActivity> controller = AppRun.launch();
        CollectionActivity activity = controller.get();
        Screen.waitForText(activity, "A Fixed Layout Article", 30000);

        // a new version of Top Stories without the fixed layout article: pulling the page down shows it
        File top = new File(root, "edge/publication/p1/view/top/index.json");
        // The version in the view's self link is changed so the app sees a new version; edit fails
        // if that text is missing, so the test cannot pass without the change.
        edit(top, "\"/publication/p1/view/top;version=1\"", "\"/publication/p1/view/top;version=2\"");
        File topElements = new File(root, "edge/publication/p1/view/top/elements/index.json");
        ObjectNode topList = (ObjectNode) JSON.readTree(topElements);
        ArrayNode topItems = (ArrayNode) topList.path("_embedded").path("elements");
        // Removes the fixed layout article's entry from the element list that is written back.
        for (int i = 0; i < topItems.size(); i++) {
            if ("fixed1".equals(topItems.get(i).path("entityName").asText())) {
                topItems.remove(i);
            }
        }
        JSON.writeValue(topElements, topList);
        BrowseView browseView = Screen.find(activity.getWindow().getDecorView(), BrowseView.class).get(0);
        int[] at = new int[2];
        browseView.getLocationOnScreen(at);
        // Drags from 20 to 300 pixels below the browse view's top, a downward pull that starts the
        // refresh.
        Screen.swipe(activity, 160, at[1] + 20, 160, at[1] + 300);
        Screen.waitFor(activity, "the new version of Top Stories", 20000, new Screen.Condition() {
            @Override
            public boolean holds() {
                // The PDF card must still be there, so an empty or blank page does not count as
                // the new version.
                return Screen.card(activity, "A Fixed Layout Article") == null && Screen.card(activity, "A PDF Article") != null;
            }
        });
        // the refresh ends: its spinner stops
        final DpsSwipeRefreshView refreshView = Screen.find(activity.getWindow().getDecorView(), DpsSwipeRefreshView.class).get(0);
        Screen.waitFor(activity, "the end of the refresh", 20000, new Screen.Condition() {
            @Override
            public boolean holds() {
                // Waited for separately, since the new cards can show before the refresh indicator
                // stops.
                return !refreshView.isRefreshing();
            }
        });
    }

    @Test
    public void theUpdatePillAppliesANewVersionOfTheTopLevelCollection() throws Exception {
        final File root = serveACopyOfTheSample();
        ActivityController<CollectionActivity> controller = AppRun.launch();
        CollectionActivity activity = controller.get();
        Screen.waitForText(activity, "A Fixed Layout Article", 30000);

        // a new version of the top-level collection, with More Stories first: coming back to the
        // app finds it and shows the update pill, whose tap starts the app anew on it
        File main = new File(root, "edge/publication/p1/view/main/index.json");
        edit(main, "\"/publication/p1/view/main;version=1\"", "\"/publication/p1/view/main;version=2\"");
        File mainElements = new File(root, "edge/publication/p1/view/main/elements/index.json");
        ObjectNode mainList = (ObjectNode) JSON.readTree(mainElements);
        ArrayNode mainItems = (ArrayNode) mainList.path("_embedded").path("elements");
        for (int i = 0; i < mainItems.size(); i++) {
            if ("child".equals(mainItems.get(i).path("entityName").asText())) {
                ((ObjectNode) mainItems.get(i)).put("sortValue", "000");
                mainItems.insert(0, mainItems.remove(i));
            }
        }
        JSON.writeValue(mainElements, mainList);
        controller.pause().stop();
        controller.restart().start().resume();
        Screen.waitFor(activity, "the update pill", 20000, new Screen.Condition() {
            @Override
            public boolean holds() {
                return !Screen.find(activity.getWindow().getDecorView(), UpdatePill.class).isEmpty();
            }
        });
        View pill = Screen.find(activity.getWindow().getDecorView(), UpdatePill.class).get(0);
        pill.performClick();
        AppRun.runFor(1000);
        // Tapping the pill starts the activity anew; Robolectric only records the intent, so the
        // test builds the new activity from it.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertNotNull(restart);
        CollectionActivity restarted = Robolectric.buildActivity(CollectionActivity.class, restart).setup().get();
        Screen.waitForText(restarted, "First Story", 30000);
        // The restarted app opens on More Stories, now first in the top-level collection.
        assertEquals("More Stories", Screen.title(restarted).toString());
    }

    /**
     * Shared Jackson mapper, used to read and rewrite the served element lists.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private static Screen.Condition titleIs(final CollectionActivity activity, final String title) {
        return new Screen.Condition() {
            @Override
            public boolean holds() {
                // contentEquals compares text, so the title may be any CharSequence, such as a
                // styled one.
                return title.contentEquals(Screen.title(activity));
            }
        };
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Replaces every occurrence of from in the file's UTF-8 text and writes it back, failing first
     * if from is absent.
     */
    private static void edit(File file, String from, String to) throws IOException {
        String text = read(file);
        if (!text.contains(from)) {
            throw new AssertionError(file + " has no " + from);
        }
        Files.write(file.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }
}
