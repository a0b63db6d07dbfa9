/*
 * Shows the signed-in user's account screen with the display name and a sign-out action, and
 * carries out sign-out through the shared auth manager. Pressing sign out opens a confirmation
 * dialog that is built once and then reused. Confirming asks the auth manager to log out and
 * unpins all collections. The outcome comes back through a logout observer created in onCreate and
 * registered only between onStart and onStop. On success the proofing service is sent a disable
 * action and the screen finishes.
 */
package com.adobe.dpspubs.inspire.preflightview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.adobe.creativesdk.foundation.internal.auth.IAdobeAuthLogoutObserver;
import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.collectionview.pinning.PinManager;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.proofing.ProofingService;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.DpsActivity;

import javax.inject.Inject;

public class PreflightProfileActivity extends DpsActivity {

    private TextView _titleTextView;
    private Toolbar _toolbar;
    /**
     * Built in onCreate, which the lifecycle runs before onStart, so it is set by the time onStart
     * registers it.
     */
    IAdobeAuthLogoutObserver _logoutClient = null;
    private View _signOutTextView;
    private TextView _profileNameTextView;
    private ImageView _profileAccountImageView;
    private TextView _roleNameTextView;
    private TextView _companyNameTextView;
    private TextView _addressTextView;
    /**
     * Created lazily on the first sign-out press and kept for later presses.
     */
    private AlertDialog _logoutDialog;
    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    PinManager _pinManager;


    /**
     * Injection runs in the constructor, so _deviceUtils and _pinManager are set before onCreate
     * and before any dialog click reaches the pin manager.
     */
    public PreflightProfileActivity() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preflight_profile);
        _toolbar = (Toolbar) findViewById(R.id.profile_toolbar);
        _titleTextView = (TextView) findViewById(R.id.profile_title);
        _titleTextView.setText(R.string.preflight_my_account);
        _toolbar.setNavigationIcon(R.drawable.ic_action_back_white);
        // The back arrow's accessibility label names the projects list it returns to. A click goes
        // through onBackPressed, so it behaves like the system back key.
        _toolbar.setNavigationContentDescription(R.string.preflight_drawer_my_projects);
        _toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        _profileAccountImageView = (ImageView) findViewById(R.id.drawer_profile_picture);
        _profileNameTextView = (TextView) findViewById(R.id.profile_name_text_view);
        _roleNameTextView = (TextView) findViewById(R.id.role_name_text_view);
        _companyNameTextView = (TextView) findViewById(R.id.company_name_text_view);
        _addressTextView = (TextView) findViewById(R.id.address_text_view);
        _signOutTextView = findViewById(R.id.sign_out);
        _signOutTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logOut();
            }
        });

        // The profile is read once here, and the name shown isn't refreshed while the screen stays
        // open.
        AdobeAuthUserProfile userProfile = AdobeAuthManager.sharedAuthManager().getUserProfile();
        _profileNameTextView.setText(userProfile.getDisplayName());

        // Role, company and address rows are hidden unconditionally, so only the display name is
        // filled in.
        _roleNameTextView.setVisibility(View.GONE);
        _companyNameTextView.setVisibility(View.GONE);
        _addressTextView.setVisibility(View.GONE);
        updateProfilePicture();

       // A successful logout ends proofing, which answers desktop tools with the signed-in
       // account, and closes this screen. An error is only logged, and the screen stays open.
       _logoutClient = new IAdobeAuthLogoutObserver() {
           @Override
           public void onSuccess() {
               startService(new Intent(PreflightProfileActivity.this, ProofingService.class).setAction("dps.action.DISABLE_PROOFING"));
               finish();
           }

           @Override
           public void onError(AdobeAuthException authError) {
               DpsLog.e(DpsLogCategory.PREFLIGHT, "Error in Logout: %s", authError);

           }
       };
    }

    private void updateProfilePicture() {
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop so the observer sits on the shared manager only while the activity is
        // started; results dispatched outside that window don't reach this screen.
        AdobeAuthManager.sharedAuthManager().registerLogoutClient(_logoutClient);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregisters the same instance registered in onStart, which is why _logoutClient is
        // created once and never replaced.
        AdobeAuthManager.sharedAuthManager().unregisterLogoutClient(_logoutClient);
    }


    private void logOut() {
        DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: Sign out pressed");
        // Only the first press builds the dialog. Later presses reuse it, and the isShowing check
        // keeps a double tap from showing it twice.
        if (_logoutDialog == null) {
            _logoutDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.preflight_sign_out_confirmation_title)
                    .setMessage(R.string.preflight_sign_out_confirmation)
                    .setNegativeButton(R.string.preflight_sign_out_decline, null)
                    .setPositiveButton(R.string.preflight_sign_out,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // The success or error result arrives through _logoutClient,
                                    // not here. Collections are unpinned right away, before that
                                    // result is known.
                                    AdobeUXAuthManager.getSharedAuthManager()
                                            .logout();
                                    _pinManager.unpinAllCollections();
                                }
                            }).create();

            // Give the dialog buttons fixed IDs.
            _logoutDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    Button ok = ((AlertDialog) dialog)
                            .getButton(AlertDialog.BUTTON_POSITIVE);
                    ok.setId(R.id.preflight_signout_dialog_positive);
                    Button cancel = ((AlertDialog) dialog)
                            .getButton(AlertDialog.BUTTON_NEGATIVE);
                    cancel.setId(R.id.preflight_signout_dialog_negative);
                }
            });
        }
        if (!_logoutDialog.isShowing()) {
            _logoutDialog.show();
        }
    }
}
