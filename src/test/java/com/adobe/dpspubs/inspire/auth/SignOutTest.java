/*
 * Signs the device in at the content server before launch, so the app starts authenticated, then
 * uses the drawer's sign-out item. It checks the restart that sign-out starts: a
 * CollectionActivity intent with exactly NEW_TASK and CLEAR_TASK, and a LoadAt extra of type
 * LOAD_VIA_TOP_LEVEL_CONTENT pointing at the current publication's top-level content. A new
 * activity is then built from that intent to show that the top collection loads and that the
 * drawer offers sign-in again.
 */
package com.adobe.dpspubs.inspire.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.collectionview.controller.LoadAt;
import com.adobe.dpspubs.inspire.entitlement.EntitlementScreens;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.model.Publication;
import com.adobe.dpspubs.standin.ContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job: sign out from the drawer, for a device the test's own call signed in at the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    @After
    public void stopServer() throws Exception {
        AppRun.stopServer();
    }

    @Test
    public void signingOutReturnsToTheTopCollection() throws Exception {
        ContentServer server = AppRun.startServer();
        server.offerSignIn("2");
        // Done before launch so the sign-in state is already in place when the app starts, which
        // the check just after launch relies on.
        server.signInDevice();
        CollectionActivity activity = AppRun.launch().get();
        EntitlementService entitlementService = MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class);
        assertTrue("the project info says the device is signed in", entitlementService.isAuthenticated());
        // Drops activities started during launch, so the next getNextStartedActivity returns the
        // one started by sign-out and not an earlier one.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        EntitlementScreens.drawerItem(activity, activity.getString(R.string.menu_sign_out)).performClick();
        EntitlementScreens.settle(activity, 5000);

        assertFalse(entitlementService.isAuthenticated());
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the app starts over", restart);
        assertEquals(CollectionActivity.class.getName(), restart.getComponent().getClassName());
        // Compared for equality, so any extra flag on the restart intent fails the test as well.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        LoadAt loadAt = (LoadAt) restart.getSerializableExtra("load_at");
        assertEquals(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, loadAt.getType());

        Publication publication = MainApplication.getPublication().getCurrent();
        // The restart must target the top-level content of the publication that is current after
        // sign-out.
        assertEquals(Integer.valueOf(publication.getTopLevelContent().getId()), loadAt.getCollectionElementId());

        // the new start shows the top collection, and offers sign-in again
        CollectionActivity again = Robolectric.buildActivity(CollectionActivity.class, restart).setup().get();
        EntitlementScreens.settle(again, 10000);
        assertNotNull(AppRun.findText(again.getWindow().getDecorView(), "An HTML Article"));
        assertNotNull("the drawer offers sign-in again", AppRun.findText(again.findViewById(R.id.drawer_list), activity.getString(R.string.menu_sign_in)));
    }
}
