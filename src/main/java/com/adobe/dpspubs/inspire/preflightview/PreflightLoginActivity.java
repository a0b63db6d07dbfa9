/*
 * Sign-in screen for preflight mode. The constructor pulls the injected services from the
 * application graph, and onCreate wires a learn-more link and a sign-in button. When the app runs
 * in preflight mode, it also creates an auth session helper that reports login state changes to
 * _statusCallback. Each lifecycle hook and onActivityResult forwards to that helper only when it
 * exists. A login moves the user to the drawer screen, and a logout clears the stored preflight
 * accounts and the selected publication.
 */
package com.adobe.dpspubs.inspire.preflightview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionLauncher;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.collectionview.pinning.PinManager;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.utils.DpsActivity;
import com.adobe.dpspubs.inspire.utils.ExternalIntentHandler;
import com.adobe.dpspubs.inspire.utils.PreferencesService;

import javax.inject.Inject;

public class PreflightLoginActivity extends DpsActivity {
    @Inject PreferencesService _preferenceService;
    @Inject ExternalIntentHandler _externalIntentHandler;
    @Inject PreflightModel _preflightModel;
    @Inject PinManager _pinManager;

    /**
     * Process-wide auth manager; sign-in checks and login launches both go through it.
     */
    private final AdobeUXAuthManager _uxAuthManager = AdobeUXAuthManager.getSharedAuthManager();
    public AdobeAuthSessionHelper _authSessionHelper = null;
    /**
     * Invoked by the session helper with the new auth state; only the logged-in and logged-out
     * states change any data, and the two failure states are only logged.
     */
    public AdobeAuthSessionHelper.IAdobeAuthStatusCallback _statusCallback = new AdobeAuthSessionHelper.IAdobeAuthStatusCallback() {
        @Override
        public void call(AdobeAuthSessionHelper.AdobeAuthStatus loginStatus, AdobeAuthException error) {
            if (loginStatus == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedIn) {
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoggedIn");
                // Compares the stored account ID with the signed-in profile. When none is stored
                // or the two differ, such as a saved "a" against a current "b", all pinned
                // collections are unpinned, so pins do not carry over to a different account.
                String savedAccountID = _preferenceService.getString("PreflightAccountInfo");
                String currentAccountID = _uxAuthManager.getUserProfile().getAdobeID();
                if (savedAccountID == null || !savedAccountID.equals(currentAccountID)) {
                    _pinManager.unpinAllCollections();
                }
                PreflightNavigator.goToDrawerActivity(PreflightLoginActivity.this);
            } else if (loginStatus == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedOut) {
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoggedOut");
                // On logout the model drops its account list and persisted accounts, and the
                // remembered publication choice is cleared.
                _preflightModel.clearAccounts();
                _preferenceService.setString("PreflightPublication", null);
            } else if (loginStatus == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoginAttemptFailed) {
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoginAttemptFailed");
            } else if (loginStatus == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLogoutAttemptFailed) {
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLogoutAttemptFailed");
            }
        }
    };

    public PreflightLoginActivity() {
        super();
        // Injecting in the constructor means the @Inject fields are set before onCreate or any
        // callback can read them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passing the same flag as value and mask turns on only the translucent status bar and
        // leaves other window flags unchanged.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        this.setContentView(R.layout.activity_preflight_login);

        View learnMoreButton = findViewById(R.id.button_learn_more);
        learnMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL comes from a string resource, and opening it is left to the shared
                // external intent handler.
                _externalIntentHandler.handleUri(Uri.parse(getResources().getString(R.string.preflight_learn_more_url)));
            }
        });
        View signInButton = findViewById(R.id.button_sign_in);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPreflightSignInPressed();
            }
        });

        // Outside preflight mode _authSessionHelper stays null, which is why every forwarding
        // method below checks for null first.
        if (MainApplication.isPreflight()) {
            _authSessionHelper = new AdobeAuthSessionHelper(_statusCallback);
            _authSessionHelper.onCreate(savedInstanceState);
        }
    }

    public void onPreflightSignInPressed() {
        DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: Sign in pressed");
        // An already authenticated user skips the login flow and goes straight to the drawer.
        if (_uxAuthManager.isAuthenticated()) {
            PreflightNavigator.goToDrawerActivity(PreflightLoginActivity.this);
        } else {
            // Starts the auth SDK login with request code 2002; the result returns through
            // onActivityResult to the session helper, which then fires _statusCallback.
            _uxAuthManager.login(new AdobeAuthSessionLauncher.Builder().withActivity(this).withRequestCode(2002).build());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (_authSessionHelper != null) {
            _authSessionHelper.onStart();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (_authSessionHelper != null) {
            _authSessionHelper.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_authSessionHelper != null) {
            _authSessionHelper.onResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (_authSessionHelper != null) {
            _authSessionHelper.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (_authSessionHelper != null) {
            _authSessionHelper.onDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (_authSessionHelper != null) {
            // The helper sees the login result before the superclass handles it.
            _authSessionHelper.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
