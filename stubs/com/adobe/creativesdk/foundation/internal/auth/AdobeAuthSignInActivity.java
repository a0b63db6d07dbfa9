/*
 * Stand-in for the sign-in service SDK's sign-in screen, which the login opens for the calling
 * activity's result. It asks the stand-in session to sign in the named account: signed in, it
 * closes with RESULT_OK; cancelled (no account named), it closes with RESULT_CANCELED; refused, it
 * shows the service's reason in the SDK's error view (AdobeCommonErrorViewFragment) until the
 * user goes back.
 */
package com.adobe.creativesdk.foundation.internal.auth;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.internal.common.AdobeCommonErrorViewFragment;

public class AdobeAuthSignInActivity extends FragmentActivity {
    private AdobeCommonErrorViewFragment _errorView = null;
    private String _error = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean refusing = AdobeAuthManager.sharedAuthManager().isRefusing();
        AdobeAuthException error = AdobeAuthManager.sharedAuthManager().completeLogin();
        if (error == null || !refusing) {
            setResult(error == null ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
            finish();
            return;
        }
        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        setContentView(container);
        _errorView = new AdobeCommonErrorViewFragment();
        _error = error.getMessage();
        getSupportFragmentManager().beginTransaction().add(container.getId(), _errorView).commit();
        setResult(Activity.RESULT_CANCELED);
    }

    /**
     * The error view has its view once the screen has started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (_errorView != null) {
            _errorView.setMessage(_error);
        }
    }
}
