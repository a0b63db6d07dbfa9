/*
 * Walks the preview app from its start under PreviewAppRunner: launched while signed out, it goes
 * from the login screen into the sign-in activity, then through the project list, a project's
 * collection and back, and on to the profile screen and sign-out. A second test makes sign-in
 * refuse and checks that nothing moves on. PreviewRun.next picks up each activity the previous
 * step started, within a time limit, and the account named on AdobeAuthManager decides whether
 * sign-in succeeds. Several checks poll with AppRun.runFor until a condition holds or a deadline
 * passes, because the logo and the stored account arrive from background work.
 */
package com.adobe.dpspubs.inspire.preflightview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthSignInActivity;
import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.PreviewAppRunner;
import com.adobe.dpspubs.inspire.PreviewRun;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.utils.PreferencesService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The preview app from its start: sign-in, the project list from the permissions answer, a project, sign-out; a refused sign-in. */
@RunWith(PreviewAppRunner.class)
public class PreflightAppTest {

    @After
    public void tearDown() throws Exception {
        // Auth state lives in a shared singleton, so signing out and clearing the named account
        // keep one test's sign-in from carrying into the next.
        if (AdobeAuthManager.sharedAuthManager().isAuthenticated()) {
            AdobeAuthManager.sharedAuthManager().logout();
        }
        AdobeAuthManager.sharedAuthManager().nameAccount(null, null);
        AppRun.stopServer();
    }

    @Test
    public void signsInListsProjectsOpensOneAndSignsOut() throws Exception {
        AppRun.startServer();
        // The named account is the one the sign-in below completes as; the Adobe ID of its profile
        // is what the stored account info must later match.
        AdobeAuthManager.sharedAuthManager().nameAccount("reviewer" + "@" + "example.com");

        // not signed in: the project list sends the user to the login screen
        PreviewRun.launch();
        ActivityController<Activity> login = PreviewRun.next(5000);
        assertTrue(login.get() instanceof PreflightLoginActivity);
        login.get().findViewById(R.id.button_sign_in).performClick();
        ActivityController<Activity> signIn = PreviewRun.next(2000);
        assertTrue(signIn.get() instanceof AdobeAuthSignInActivity);
        // The sign-in activity is already finishing, so the named account was signed in without
        // any input on that screen.
        assertTrue(signIn.get().isFinishing());

        // signed in: the projects the permissions answer allows, by account
        ActivityController<Activity> projects = PreviewRun.next(15000);
        assertTrue(projects.get() instanceof PreflightDrawerActivity);
        String list = AppRun.visibleText(projects.get().findViewById(R.id.projects_view));
        // The whole list text, in row order, one line per row. The no-projects message follows the
        // account heading that has no projects.
        assertEquals("Sample Publisher\nSample Publication\nEmpty Studio\n"
                + projects.get().getString(R.string.preflight_error_no_projects) + "\n", list);

        // its card shows the project's logo once its publication is loaded
        ImageView logo = (ImageView) rowWith((RecyclerView) projects.get().findViewById(R.id.projects_view), "Sample Publication")
                .findViewById(R.id.project_logo);
        long end = System.currentTimeMillis() + 10000;
        // Polls every 100 ms for up to 10 s until the logo's drawable no longer comes from the
        // placeholder resource; the assert after the loop fails if the time ran out.
        while (shadowOf(logo.getDrawable()).getCreatedFromResId() == R.drawable.preflight_placeholder && System.currentTimeMillis() < end) {
            AppRun.runFor(100);
        }
        assertTrue(shadowOf(logo.getDrawable()).getCreatedFromResId() != R.drawable.preflight_placeholder);

        // (the sign-in's unpinning of the previous user's downloads ends by storing the account)
        PreferencesService preferences = MainApplication.getApplication().getApplicationGraph().get(PreferencesService.class);
        end = System.currentTimeMillis() + 10000;
        // The same polling, here waiting for the account info to be written to preferences.
        while (preferences.getString("PreflightAccountInfo") == null && System.currentTimeMillis() < end) {
            AppRun.runFor(100);
        }
        assertEquals(AdobeAuthManager.sharedAuthManager().getUserProfile().getAdobeID(), preferences.getString("PreflightAccountInfo"));

        // a project opens its collection
        rowWith((RecyclerView) projects.get().findViewById(R.id.projects_view), "Sample Publication").performClick();
        ActivityController<Activity> collection = PreviewRun.next(20000);
        assertTrue(collection.get() instanceof CollectionActivity);
        // The project's id reaches the collection activity as the PreflightPublication extra.
        assertEquals("p1", collection.get().getIntent().getStringExtra("PreflightPublication"));
        String shown = waitForText(collection.get(), "An HTML Article", 30000);
        // The collection screen shows the "my projects" label next to the article.
        assertTrue(shown, shown.contains(collection.get().getString(R.string.preflight_my_projects)));

        // "my projects" returns to the list
        collection.get().findViewById(R.id.back_to_my_projects).performClick();
        // The click finishes the collection activity and starts the list again, which next
        // returns.
        assertTrue(collection.get().isFinishing());
        ActivityController<Activity> projectsAgain = PreviewRun.next(15000);
        assertTrue(projectsAgain.get() instanceof PreflightDrawerActivity);
        assertTrue(AppRun.visibleText(projectsAgain.get().findViewById(R.id.projects_view)).contains("Sample Publication"));

        // the drawer's profile row opens the profile screen, which signs out
        ((RecyclerView) projectsAgain.get().findViewById(R.id.left_drawer)).getChildAt(0).performClick();
        ActivityController<Activity> profile = PreviewRun.next(5000);
        assertTrue(profile.get() instanceof PreflightProfileActivity);
        assertTrue(AppRun.visibleText(profile.get().getWindow().getDecorView()).contains("reviewer"));
        profile.get().findViewById(R.id.sign_out).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.runFor(200);
        assertTrue(profile.get().isFinishing());
        assertFalse(AdobeAuthManager.sharedAuthManager().isAuthenticated());

        // back on the list, signed out: the login screen again
        projectsAgain.pause().stop().restart().start().resume();
        assertTrue(PreviewRun.next(5000).get() instanceof PreflightLoginActivity);
    }

    @Test
    public void refusedSignInShowsTheServiceError() throws Exception {
        // A refused account makes the sign-in fail with this reason, which must be the only text
        // on the sign-in screen.
        AdobeAuthManager.sharedAuthManager().nameRefusedAccount("The email address or password is incorrect.");

        PreviewRun.launch();
        ActivityController<Activity> login = PreviewRun.next(5000);
        login.get().findViewById(R.id.button_sign_in).performClick();
        ActivityController<Activity> signIn = PreviewRun.next(2000);

        // the sign-in screen stays with the service's reason; nobody is signed in, nothing opens
        assertTrue(signIn.get() instanceof AdobeAuthSignInActivity);
        assertFalse(signIn.get().isFinishing());
        assertEquals("The email address or password is incorrect.\n", AppRun.visibleText(signIn.get().getWindow().getDecorView()));
        assertFalse(AdobeAuthManager.sharedAuthManager().isAuthenticated());
        assertFalse(login.get().isFinishing());
        // Half a second with no new activity shows that nothing opened after the refusal.
        assertNull(PreviewRun.next(500));
    }

    /**
     * Polls the decor view's visible text every 200 ms until it contains the text or the time is
     * spent, then asserts, so the returned text always contains it.
     */
    private static String waitForText(Activity activity, String text, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        String shown = AppRun.visibleText(activity.getWindow().getDecorView());
        while (!shown.contains(text) && System.currentTimeMillis() < end) {
            AppRun.runFor(200);
            shown = AppRun.visibleText(activity.getWindow().getDecorView());
        }
        assertTrue(shown, shown.contains(text));
        return shown;
    }

    /**
     * Searches only the rows the RecyclerView has as children, so the wanted row must be laid out;
     * the error lists what was visible.
     */
    private static View rowWith(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRun.visibleText(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row shows " + text + ": " + AppRun.visibleText(list));
    }
}
