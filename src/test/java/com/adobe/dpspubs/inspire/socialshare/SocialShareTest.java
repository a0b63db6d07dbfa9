/*
 * Opens an article from the launched app, triggers its share item and captures the chooser intent
 * the activity starts. choose then fires the chooser's result IntentSender with a chosen
 * component, as the system does once the user picks an app, and reads the SocialShare action that
 * reply produced from the analytics actions. sharesTracked counts those actions before and after
 * each reply, so every choose waits for exactly one new action. The last assertions map package
 * and class pairs to the channel names the tracking reports.
 */
package com.adobe.dpspubs.inspire.socialshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.browseview.view.ImageCardView;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.mobile.Analytics;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sharing an article: the app the user chose in the chooser comes back through the app's receiver and is tracked; the channel each app maps to. */
@RunWith(RobolectricTestRunner.class)
public class SocialShareTest {

    @After
    public void tearDown() throws Exception {
        AppRun.stopServer();
    }

    @Test
    public void theChosenAppComesBackAndIsTracked() throws Exception {
        AppRun.startServer();
        CollectionActivity activity = AppRun.launch().get();
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "com.twitter.composer.ComposerActivity";
        // Registering one text/plain ACTION_SEND handler gives the package manager an app that the
        // share intent resolves to.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);

        // an article's share item gives the chooser
        View title = waitForText(activity, "A PDF Article");
        // Climbs from the matched text view to the card that encloses it, since it is the card
        // that is clicked.
        while (!(title instanceof ImageCardView)) {
            title = (View) title.getParent();
        }
        title.performClick();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        long end = System.currentTimeMillis() + 20000;
        MenuItem share = null;
        // Waits until the share item is visible and the toolbar shows the article's title, both
        // signs that the article page is in front.
        while ((share == null || !share.isVisible() || !"A PDF Article".contentEquals(toolbar.getTitle())) && System.currentTimeMillis() < end) {
            AppRun.runFor(100);
            share = toolbar.getMenu().findItem(R.id.social_share_button);
        }
        // performIdentifierAction returns true only when the item was handled; the chooser start
        // is then read from the shadow activity.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.social_share_button, 0));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // the system's chooser reports the app the user picked
        // (Android 15, the SDK the tests run, keeps the app's IntentSender under this name)
        IntentSender reply = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        assertNotNull(reply);
        // The tracked data carries the channel, the article title and the publication id p1 the
        // server serves.
        Map<String, Object> tracked = choose(activity, reply, new ComponentName("com.twitter.android", "com.twitter.composer.ComposerActivity"));
        assertEquals("Twitter", tracked.get("dps.share.channel"));
        assertEquals("A PDF Article", tracked.get("dps.article.title"));
        assertEquals("p1", tracked.get("dps.app.pubId"));

        // the channel of each app: known apps by name, a Docs activity by its class, others by package
        assertEquals("Facebook", choose(activity, reply, new ComponentName("com.facebook.katana", "a.Share")).get("dps.share.channel"));
        assertEquals("CopyToPasteboard", choose(activity, reply, new ComponentName("com.google.android.apps.docs",
                "com.google.android.apps.docs.drive.clipboard.SendTextToClipboardActivity")).get("dps.share.channel"));
        // The same package with another class gives unknown, so for that package only the
        // clipboard class is recognised.
        assertEquals("unknown", choose(activity, reply, new ComponentName("com.google.android.apps.docs", "a.Other")).get("dps.share.channel"));
        assertEquals("org.example.messages", choose(activity, reply, new ComponentName("org.example.messages", "a.Send")).get("dps.share.channel"));
    }

    /** The chooser's reply with the app chosen; returns the share then tracked. */
    private static Map<String, Object> choose(CollectionActivity activity, IntentSender reply, ComponentName chosen) throws Exception {
        // Counting first makes the wait end once this reply is tracked, not on a share tracked
        // earlier.
        int sharesBefore = sharesTracked();
        // Fills EXTRA_CHOSEN_COMPONENT as the chooser would and fires the app's IntentSender with
        // it.
        reply.sendIntent(activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, chosen), null, null);
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 seconds; the assert after it requires exactly one new SocialShare action.
        while (sharesTracked() == sharesBefore && System.currentTimeMillis() < end) {
            AppRun.runFor(50);
        }
        assertEquals(sharesBefore + 1, sharesTracked());
        Map<String, Object> tracked = null;
        // Keeps the last SocialShare entry, which relies on getTrackedActions listing actions in
        // the order they were tracked.
        for (Map.Entry<String, Map<String, Object>> action : Analytics.getTrackedActions()) {
            if (action.getKey().equals("SocialShare")) {
                tracked = action.getValue();
            }
        }
        return tracked;
    }

    private static int sharesTracked() {
        int count = 0;
        for (Map.Entry<String, Map<String, Object>> action : Analytics.getTrackedActions()) {
            if (action.getKey().equals("SocialShare")) {
                count++;
            }
        }
        return count;
    }

    private static View waitForText(CollectionActivity activity, String text) {
        long end = System.currentTimeMillis() + 30000;
        View found;
        // Polls for up to 30 seconds; on timeout found is null and the assert names the missing
        // text.
        while ((found = AppRun.findText(activity.getWindow().getDecorView(), text)) == null && System.currentTimeMillis() < end) {
            AppRun.runFor(100);
        }
        assertNotNull(text + " is not shown", found);
        return found;
    }
}
