/*
 * Tests deep links: the first link is the launch intent of a newly built activity, and the second
 * reaches the same running activity through the pause, new-intent and resume cycle. Each step
 * waits on what the screen shows, through the Screen helpers, rather than on internal state. The
 * test clears the per-process statics and starts the content server first, and tearDown stops the
 * server so it never outlives the test.
 */
package com.adobe.dpspubs.inspire.collectionview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.net.Uri;

import com.adobe.dpspubs.inspire.AppRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Deep links: a VIEW intent of the dps.p1 scheme opens the article or collection its entityRef and viewRef name. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeepLinkTest {

    @After
    public void tearDown() throws Exception {
        // This runs after every test, even a failed one, so a server left running cannot serve a
        // later test in the same JVM.
        AppRun.stopServer();
    }

    @Test
    public void aDeepLinkOpensItsArticleAtLaunchAndItsCollectionLater() throws Exception {
        // This must come before the activity is built, because the activity reads the per-process
        // start-up flags and the database helper when it is created.
        Screen.freshProcess();
        AppRun.startServer();
        // a link elsewhere starts the app on the PDF article of Top Stories
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("dps.p1://open?entityRef=publication/p1/article/pdf1&viewRef=publication/p1/view/top"));
        // setup() drives create, start and resume with the link as the launch intent, so the link
        // is read during the activity's first start-up.
        ActivityController<CollectionActivity> controller = Robolectric.buildActivity(CollectionActivity.class, link).setup();
        final CollectionActivity activity = controller.get();
        Screen.waitFor(activity, "the PDF article", 40000, new Screen.Condition() {
            @Override
            public boolean holds() {
                // contentEquals compares with the title's CharSequence, so a styled title with the
                // same characters still matches.
                return "A PDF Article".contentEquals(Screen.title(activity));
            }
        });

        // another link, while the app runs, opens the More Stories collection (the running
        // single-task activity is paused, gets the new intent, and resumes)
        controller.pause();
        // This link has no entityRef, so only a collection is named and no article should open.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dps.p1://open?viewRef=publication/p1/view/child;version=1")));
        controller.resume();
        // The wait is for a card's text, not for the title, so the collection's content has been
        // loaded before its title is checked.
        Screen.waitForText(activity, "First Story", 20000);
        assertEquals("More Stories", Screen.title(activity).toString());
        assertNotNull(Screen.card(activity, "Second Story"));
    }
}
