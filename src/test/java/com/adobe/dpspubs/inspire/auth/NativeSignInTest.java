/*
 * Drives the drawer's sign-in item against the local content server set up with offerSignIn("2"),
 * which leads the app to its own credential form (tag "AuthDialog") rather than a web page. The
 * test first checks the form's own check on an empty username. It then holds the integrator's
 * SignInWithCredentials request so the progress dialog can be seen while the call is outstanding,
 * and releases it. Finally it checks that the refusal text is shown, the progress dialog has
 * closed, and EntitlementService holds no authentication, token or granted entitlement.
 */
package com.adobe.dpspubs.inspire.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.entitlement.Entitlement;
import com.adobe.dpspubs.inspire.entitlement.EntitlementScreens;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.standin.ContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: sign in with the app's own form from the drawer; the stand-in refuses the credentials. */
@RunWith(RobolectricTestRunner.class)
public class NativeSignInTest {

    /**
     * Runs even when an assertion fails, so every test starts its own server through
     * AppRun.startServer.
     */
    @After
    public void stopServer() throws Exception {
        AppRun.stopServer();
    }

    @Test
    public void theFormChecksItsFieldsAndShowsTheRefusal() throws Exception {
        ContentServer server = AppRun.startServer();
        server.offerSignIn("2");
        CollectionActivity activity = AppRun.launch().get();

        EntitlementScreens.drawerItem(activity, activity.getString(R.string.menu_sign_in)).performClick();
        // The click commits the dialog fragment asynchronously, so findFragmentByTag would return
        // null if the lookup ran before the app settled.
        EntitlementScreens.settle(activity, 3000);
        DialogFragment form = (DialogFragment) activity.getFragmentManager().findFragmentByTag("AuthDialog");
        assertNotNull("the sign-in form shows", form);
        // The form's views belong to the dialog's window, not the activity's, so every field and
        // button is found through this decor view.
        View formView = form.getDialog().getWindow().getDecorView();
        TextView error = (TextView) formView.findViewById(R.id.auth_error_text);

        // an empty username is the form's own error
        formView.findViewById(R.id.auth_button_positive).performClick();
        assertEquals(activity.getString(R.string.authenticationBadUsername), error.getText().toString());

        // typing clears it; the credentials go to the integrator, which refuses them
        ((EditText) formView.findViewById(R.id.auth_edit_id)).setText("reader@example.com");
        ((EditText) formView.findViewById(R.id.auth_edit_password)).setText("secret");
        // Gives the fields' text changes time to take effect before the error text is checked to
        // be empty again.
        EntitlementScreens.pass(200);
        assertEquals("", error.getText().toString());
        // The hold must be set before the click so the request is caught in flight;
        // awaitHeldRequest waits up to 10000 ms and returns false if the request never arrives.
        server.hold("/es/integrator/SignInWithCredentials");
        formView.findViewById(R.id.auth_button_positive).performClick();
        assertTrue("the credentials go to the integrator", server.awaitHeldRequest(10000));
        EntitlementScreens.pass(200);
        // The progress dialog can only be observed while the request is held; once released it
        // must be dismissed, which the check after settle confirms.
        assertNotNull("signing in shows its progress", activity.getFragmentManager().findFragmentByTag("AuthProgressDialog"));
        server.release();
        EntitlementScreens.settle(activity, 5000);

        assertEquals(activity.getString(R.string.authenticationFailedNotTemporary), error.getText().toString());
        assertNull("the progress dialog is gone", activity.getFragmentManager().findFragmentByTag("AuthProgressDialog"));
        EntitlementService entitlementService = MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class);
        assertFalse(entitlementService.isAuthenticated());
        assertNull(entitlementService.getAssociatedToken());
        // Every entitlement the service knows about must remain ungranted; an empty map passes
        // this loop without checking anything.
        for (Entitlement entitlement : entitlementService.getEntitlements().values()) {
            assertFalse(entitlement.isEntitlement());
        }
    }
}
