/*
 * Tests sharing by opening an article from its card, waiting for the toolbar's share item,
 * invoking it through the menu and reading the chooser intent the shadow recorded. A plain-text
 * receiver is registered with the shadow package manager so that the send intent has an app to go
 * to. The assertions then check the chooser's action, the wrapped send intent, its package and the
 * text it carries.
 */
package com.adobe.dpspubs.inspire.collectionview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Sharing: the HUD's share item on an article gives the system chooser with the article's title and URL. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

    @After
    public void tearDown() throws Exception {
        AppRun.stopServer();
    }

    @Test
    public void theShareItemOfAnArticleGivesTheChooserWithItsTitleAndUrl() throws Exception {
        Screen.freshProcess();
        // a messaging app on the device takes shared text
        ResolveInfo messages = new ResolveInfo();
        messages.activityInfo = new ActivityInfo();
        messages.activityInfo.packageName = "org.example.messages";
        messages.activityInfo.name = "org.example.messages.SendActivity";
        AppRun.startServer();
        final CollectionActivity activity = AppRun.launch().get();
        // Registered after launch, since the package manager is taken from the built activity, and
        // before the share item is used.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), messages);
        Screen.waitForText(activity, "A PDF Article", 30000);

        Screen.card(activity, "A PDF Article").performClick();
        final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The item is only checked after the article's title is shown, because the menu holds the
        // collection's items until then.
        Screen.waitFor(activity, "the share item", 20000, new Screen.Condition() {
            @Override
            public boolean holds() {
                MenuItem share = toolbar.getMenu().findItem(R.id.social_share_button);
                return "A PDF Article".contentEquals(Screen.title(activity)) && share != null && share.isVisible();
            }
        });
        // performIdentifierAction returns true only when some handler took the item.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.social_share_button, 0));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The send intent names the registered package, so the app resolved its target itself
        // rather than leaving the choice to the chooser.
        assertEquals("org.example.messages", send.getPackage());
        // The text is the article title, a space, then the article's share URL on the local
        // content server.
        assertEquals("A PDF Article http://127.0.0.1:8380/share/pdf1", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
