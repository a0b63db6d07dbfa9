/*
 * Wraps a ProgressDialog in a DialogFragment, which recreates it across configuration changes, and
 * forwards a user cancel to the NativeAuthenticationFragment given by setAuthFragment.
 */
package com.adobe.dpspubs.inspire.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.adobe.dpspubs.inspire.R;

/**
 * Progress dialog shown while a sign-in started from the authentication fragment is under way.
 * Cancelling it lets the authentication fragment clean up as for a dismissed progress dialog.
 */
public class AuthProgressDialog extends DialogFragment {

    /**
     * The authentication fragment that showed this dialog; reset after a rotation.
     */
    private NativeAuthenticationFragment _authFragment = null;

    public void setAuthFragment(NativeAuthenticationFragment authFragment) {
        _authFragment = authFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getResources().getString(R.string.authenticationInProgress));
        dialog.setIndeterminate(true);
        // Only the back key cancels; a tap outside leaves the dialog up.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Once the field is null, as after a rotation, a cancel only closes the dialog and the
        // fragment's cleanup does not run.
        if (_authFragment != null) {
            _authFragment.cleanupAfterDialog();
        }
    }
}
