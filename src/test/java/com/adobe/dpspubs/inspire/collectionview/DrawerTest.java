package com.adobe.dpspubs.inspire.collectionview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.widget.TextView;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.collectionview.view.CollectionDrawerLayout;
import com.adobe.dpspubs.inspire.library.settings.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The drawer: the toolbar opens it; it lists the top-level collection's sections, sign-in and settings; a tap navigates. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawerTest {

    @After
    public void tearDown() throws Exception {
        AppRun.stopServer();
    }

    /** The drawer's item with this text, or null. */
    private static TextView item(CollectionActivity activity, String text) {
        // Only shown, on-screen TextViews under the drawer list count, so a hidden or scrolled-off
        // item gives null, and the first exact match in drawing order wins.
        for (TextView view : Screen.find(activity.findViewById(R.id.drawer_list), TextView.class)) {
            if (text.contentEquals(view.getText())) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void theToolbarOpensTheDrawerWhoseItemsNavigate() throws Exception {
        // Clicks the real drawer items and reads the started-activity queue the shadow records,
        // rather than calling the activity's handlers.
        Screen.freshProcess();
        // the publisher offers sign-in, so the drawer has its sign-in item
        AppRun.startServer().offerSignIn("2");
        final CollectionActivity activity = AppRun.launch().get();
        Screen.waitForText(activity, "A PDF Article", 30000);
        final CollectionDrawerLayout drawer = (CollectionDrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The drawer starts closed, so the open state checked below can only come from the toolbar
        // tap.
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

        Screen.tapToolbarNavigation(activity);
        Screen.waitFor(activity, "the open drawer", 15000, new Screen.Condition() {
            @Override
            public boolean holds() {
                // Both conditions are needed: the drawer may report open before its section items
                // are laid out on screen.
                return drawer.isDrawerOpen(Gravity.LEFT) && item(activity, "More Stories") != null;
            }
        });
        // The sign-in item gets its own wait and time limit, so an item that arrives later than
        // the sections does not fail the open-drawer wait.
        Screen.waitFor(activity, "the sign-in item", 10000, new Screen.Condition() {
            @Override
            public boolean holds() {
                return item(activity, activity.getString(R.string.menu_sign_in)) != null;
            }
        });
        assertNotNull(item(activity, "Top Stories"));
        assertNotNull(item(activity, activity.getString(R.string.menu_settings)));

        // a section's item shows that section's browse page
        item(activity, "More Stories").performClick();
        Screen.waitForText(activity, "First Story", 10000);
        // The drawer's closing is checked only after the section's card text shows, and drawFrame
        // runs between passes so the closing slide can finish.
        Screen.waitFor(activity, "the closed drawer", 5000, new Screen.Condition() {
            @Override
            public boolean holds() {
                return !drawer.isDrawerOpen(Gravity.LEFT);
            }
        });
        assertEquals("More Stories", Screen.title(activity).toString());

        // the settings item starts the settings screen
        Screen.tapToolbarNavigation(activity);
        Screen.waitFor(activity, "the open drawer", 15000, new Screen.Condition() {
            @Override
            public boolean holds() {
                return drawer.isDrawerOpen(Gravity.LEFT);
            }
        });
        item(activity, activity.getString(R.string.menu_settings)).performClick();
        // This gives the click half a second of both clocks to reach startActivity before the
        // recorded intent is read.
        AppRun.runFor(500);
        // getNextStartedActivity takes the oldest started intent not yet read, so an earlier start
        // in this test would be returned first.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }
}
