package com.adobe.dpspubs.inspire.auth;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.articlemodel.parser.OverlayType;
import com.adobe.dpspubs.inspire.chrome.ChromeAlertDialog;
import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.chrome.ChromeStyleDescriptor;
import com.adobe.dpspubs.inspire.chrome.ChromeViewType;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationState;
import com.adobe.dpspubs.inspire.operation.SignInOperation;
import com.adobe.dpspubs.inspire.utils.ExternalIntentHandler;
import com.adobe.dpspubs.inspire.utils.FontUtils;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.google.common.base.Strings;

import javax.inject.Inject;

/**
 * This class handles a prompt, displayed to the user, that asks
 * for credentials in order to establish an entitlement.
 */
public class NativeAuthenticationFragment extends DialogFragment {

    /**
     * The dependency-injected entitlementService, which provides the forgot-password and
     * create-account URLs.
     */
    @Inject
    EntitlementService _entitlementService;

    /**
     * The dependency-injected utility class to provide access to fonts.
     */
    @Inject
    FontUtils _fontUtils;

    /**
     * The dependency-injected settings service.
     */
    @Inject
    SettingsService _settingsService;

    /**
     * The dependency-injected network utils used to check that a network is available.
     */
    @Inject
    NetworkUtils _networkUtils;

    /**
     * The dependency-injected authentication model.
     */
    @Inject
    AuthenticationModel _authenticationModel;

    /**
     * The dependency-injected factory to create an AuthProgressDialog as necessary.
     */
    @Inject
    AuthProgressDialogFactory _authProgressDialogFactory;

    /**
     * The dependency-injected factory for authentication handlers.
     */
    @Inject
    AuthenticationHandlerFactory _authenticationHandlerFactory;

    /**
     * The dependency-injected handler for external URIs to allow the forgot-my-password and
     * create-an-account routines to be handled.
     */
    @Inject
    ExternalIntentHandler _externalIntentHandler;

    /**
     * The dependency-injected style customization information.
     */
    @Inject
    ChromeCustomization _chromeCustomization;

    /**
     * The root view for the authentication input view.
     */
    private View _view = null;

    /**
     * A Map of TextWatchers currently attached to our edit controls, indexed by the View ID for the
     * view to which the TextWatcher is attached. This will be used for cleanup.
     */
    private SparseArray<ErrorClearingTextWatcher> _viewsWithTextWatchers =
            new SparseArray<ErrorClearingTextWatcher>(2);

    /**
     * A boolean tracking whether a progress dialog is currently being shown.
     */
    private boolean _progressDialogShowing = false;

    /**
     * The currently active authentication handler.
     */
    private AuthenticationHandler _handler = null;

    /**
     * The URL to be navigated to if the "create account" link is clicked by the user.
     */
    private Uri _createAccountUrl = null;

    /**
     * The URL to be navigated to if the "forgot my password" link is clicked by the user.
     */
    private Uri _forgotPasswordUrl = null;

    /**
     * A handler that redirects the user to the configured "forgot-my-password" link.
     */
    private View.OnClickListener _forgotPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // _forgotPasswordUrl is non-null here, because connectWebLink sets this listener only
            // when it returns a parsed URI.
            _externalIntentHandler.handleUriWithAnalytics(_forgotPasswordUrl,
                                                          null,
                                                          OverlayType.APPLICATION);
        }
    };

    /**
     * A handler that redirects the user to the configured "create-an-account" link.
     */
    private View.OnClickListener _createAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // _createAccountUrl is non-null here for the same reason: the listener is attached
            // only alongside a URI with a scheme.
            _externalIntentHandler.handleUriWithAnalytics(_createAccountUrl,
                                                          null,
                                                          OverlayType.APPLICATION);
        }
    };

    /**
     * A handler which attempts to sign the user in when they click the "sign in" button.
     */
    private View.OnClickListener _signInButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every readiness check and the decision to proceed are left to the handler; this
            // listener only forwards the click.
            _handler.handleAuthentication();
        }
    };

    /**
     * A handler which attempts to sign the user in when they strike the "done" (return) key.
     */
    private TextView.OnEditorActionListener _doneButtonHandler = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Hardware Enter keys arrive with a KeyEvent and may carry another action ID, so both
            // checks are needed; event is null for plain IME actions.
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                _handler.handleAuthentication();
            }
            // Returning false leaves the editor action unconsumed, so the default IME behavior
            // still runs after the sign-in attempt.
            return false;
        }
    };

    /**
     * Construct a new authentication fragment and inject dependencies.
     */
    public NativeAuthenticationFragment() {
        // Injection happens in the constructor, so every @Inject field is available before any
        // lifecycle callback runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Show the authentication UI to the user with the given activity context. This call is a no-op
     * if the authentication dialog is already shown.
     * @param activity the current activity context.
     */
    public static void showAuthenticationDialog(final Activity activity) {
        // A null activity or a missing fragment manager makes this a no-op, as does an already
        // attached "AuthDialog" fragment, which prevents two prompts from stacking.
        FragmentManager fm = activity == null ? null : activity.getFragmentManager();
        if (fm != null && fm.findFragmentByTag("AuthDialog") == null) {
            NativeAuthenticationFragment newFragment = new NativeAuthenticationFragment();
            newFragment.show(fm, "AuthDialog");
            // Executing pending transactions makes the fragment findable by tag right away, so an
            // immediate second call sees it and does not show a duplicate.
            fm.executePendingTransactions();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is styled with the SETTINGS descriptor, which may be null; the builder
        // receives it as is and the background color is applied only when one is present.
        ChromeStyleDescriptor ccsd = _chromeCustomization .getStyleDescriptorFor(ChromeViewType.SETTINGS);
        ChromeAlertDialog builder = new ChromeAlertDialog(getActivity(), ccsd, _fontUtils);

        builder.setTitle(R.string.authenticationDialogTitle);
        // The handler must exist before onResume, onPause and the sign-in listeners run, since
        // each of them calls it without a null check.
        _handler = _authenticationHandlerFactory.createAuthenticationHandler(this);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        _view = inflater.inflate(R.layout.view_authentication, null);

        customizeDialog();

        Button signInButton = (Button) _view.findViewById(R.id.auth_button_positive);
        signInButton.setOnClickListener(_signInButtonClickListener);

        EditText passwordInput = (EditText) _view.findViewById(R.id.auth_edit_password);
        passwordInput.setOnEditorActionListener(_doneButtonHandler);

        _forgotPasswordUrl = connectWebLink(R.id.auth_forgot_password,
                                            _entitlementService.getForgotPasswordUrl(),
                                            _forgotPasswordListener);
        _createAccountUrl = connectWebLink(R.id.auth_create_account,
                                           _entitlementService.getCreateAccountUrl(),
                                           _createAccountListener);

        // Watchers are restored after the view has been inflated and the links wired, because
        // addClearingTextWatcher looks the edit controls up in _view.
        if (savedInstanceState != null) {
            restoreTextWatchers(savedInstanceState);
            if (savedInstanceState.getBoolean("progressDialogShowing")) {
                _progressDialogShowing = true;
            }
        }

        builder.setView(_view);

        Dialog dialog = builder.create();
        // Set the dialog's background color as per the settings background color
        if (ccsd != null && ccsd.backgroundColor != null) {
            // The window background is set after create(), because the window of an AlertDialog is
            // only fully configured once it has been built.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ccsd.backgroundColor));
        }
        // Panning instead of resizing keeps the focused field visible above the soft keyboard
        // without shrinking the dialog layout.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * Customize this auth dialog based on the current chrome customization info. This entails assigning properties like
     * font color/face and background colors based on whatever is available.
     */
    private void customizeDialog() {
        ChromeStyleDescriptor authCsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SIGN_IN);
        ChromeStyleDescriptor settingsCsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SETTINGS);

        // Styling is all or nothing per call: if either descriptor is missing, the layout's
        // default look is kept entirely.
        if (authCsd == null || settingsCsd == null) {
            return;
        }

        TextView authTextPrompt = (TextView) _view.findViewById(R.id.auth_text_prompt);
        EditText editId = (EditText) _view.findViewById(R.id.auth_edit_id);
        EditText editPassword = (EditText) _view.findViewById(R.id.auth_edit_password);
        Button signIn = (Button) _view.findViewById(R.id.auth_button_positive);
        Button forgotPassword = (Button) _view.findViewById(R.id.auth_forgot_password);
        Button createAccount = (Button) _view.findViewById(R.id.auth_create_account);
        TextView errorText = (TextView) _view.findViewById(R.id.auth_error_text);

        if (settingsCsd.backgroundColor != null) {
            _view.setBackgroundColor(settingsCsd.backgroundColor);
        }
        if (settingsCsd.fontColor != null) {
            authTextPrompt.setTextColor(settingsCsd.fontColor);
            errorText.setTextColor(settingsCsd.fontColor);
        }
        if (settingsCsd.fontColorHighlighted != null) {
            signIn.setTextColor(settingsCsd.fontColorHighlighted);
        }

        if (settingsCsd.fontFaceHighlighted != null) {
            signIn.setTypeface(_fontUtils.getFontFace(settingsCsd.fontFaceHighlighted));
        }
        if (settingsCsd.hyperlinkFontColor != null) {
            forgotPassword.setTextColor(settingsCsd.hyperlinkFontColor);
            createAccount.setTextColor(settingsCsd.hyperlinkFontColor);
        }
        if (settingsCsd.fontFace != null) {
            authTextPrompt.setTypeface(_fontUtils.getFontFace(settingsCsd.fontFace));
            errorText.setTypeface(_fontUtils.getFontFace(settingsCsd.fontFace));
        }
        if (settingsCsd.hyperlinkFontFace != null) {
            forgotPassword.setTypeface(_fontUtils.getFontFace(settingsCsd.hyperlinkFontFace));
            createAccount.setTypeface(_fontUtils.getFontFace(settingsCsd.hyperlinkFontFace));
        }
        if (settingsCsd.primaryColor != null) {
            signIn.setBackgroundColor(settingsCsd.primaryColor);
        }
        if (settingsCsd.primaryOpacity != null) {
            // The opacity is passed straight to setAlpha, which expects a value from 0
            // (transparent) to 1 (opaque).
            signIn.setAlpha(settingsCsd.primaryOpacity);
        }
        if (settingsCsd.fontSize != null) {
            // setTextSize with one argument interprets the value in scaled pixels, so the
            // configured size follows the user's font scale setting.
            signIn.setTextSize(settingsCsd.fontSize);
            forgotPassword.setTextSize(settingsCsd.fontSize);
            createAccount.setTextSize(settingsCsd.fontSize);
            authTextPrompt.setTextSize(settingsCsd.fontSize);
            errorText.setTextSize(settingsCsd.fontSize);
        }

        // Text input styling:
        // - IF "auth.backgroundColor" is set:
        //   - IF it equals "settings.backgroundColor" and "auth.primaryColor" is set,
        //     "auth.primaryColor" is applied as a color filter on the text field backgrounds.
        //   - ELSE, "auth.backgroundColor" is used as the text field background color.
        // - ELSE, IF "auth.primaryColor" is set, it is applied as a color filter on the text field backgrounds.

        if (authCsd.backgroundColor != null) {
            // When the field background would match the dialog background, a plain fill would make
            // the fields invisible, so the primary color tints the default field drawable instead.
            if (settingsCsd.backgroundColor != null
                    && settingsCsd.backgroundColor.equals(authCsd.backgroundColor)
                    && authCsd.primaryColor != null) {
                PorterDuffColorFilter primaryColorDuff = new PorterDuffColorFilter(authCsd.primaryColor,
                                                                                   PorterDuff.Mode.SRC_IN);
                editId.getBackground().setColorFilter(primaryColorDuff);
                editPassword.getBackground().setColorFilter(primaryColorDuff);
            } else {
                editId.setBackgroundColor(authCsd.backgroundColor);
                editPassword.setBackgroundColor(authCsd.backgroundColor);
            }
        } else if (authCsd.primaryColor != null) {
            PorterDuffColorFilter primaryColorDuff = new PorterDuffColorFilter(authCsd.primaryColor,
                                                                               PorterDuff.Mode.SRC_IN);
            editId.getBackground().setColorFilter(primaryColorDuff);
            editPassword.getBackground().setColorFilter(primaryColorDuff);
        }

        if (authCsd.fontColor != null) {
            editId.setTextColor(authCsd.fontColor);
            editPassword.setTextColor(authCsd.fontColor);
        }
        if (authCsd.fontColorHighlighted != null) {
            editId.setHintTextColor(authCsd.fontColorHighlighted);
            editPassword.setHintTextColor(authCsd.fontColorHighlighted);
        }
        if (authCsd.fontFace != null) {
            editId.setTypeface(_fontUtils.getFontFace(authCsd.fontFace));
            editPassword.setTypeface(_fontUtils.getFontFace(authCsd.fontFace));
        }
        if (authCsd.fontFace != null) {
            editId.setTypeface(_fontUtils.getFontFace(authCsd.fontFace));
            editPassword.setTypeface(_fontUtils.getFontFace(authCsd.fontFace));
        }
        if (authCsd.fontSize != null) {
            editId.setTextSize(authCsd.fontSize);
            editPassword.setTextSize(authCsd.fontSize);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The network check runs on every resume, so a connectivity error shown earlier is cleared
        // once the device is back online.
        validateNetwork();

        EditText authIdInput = (EditText) _view.findViewById(R.id.auth_edit_id);
        // Listeners are reattached on each resume; setOnFocusChangeListener replaces the previous
        // one, so they do not accumulate.
        authIdInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Validation runs only when focus leaves a field, so the user is not shown an
                // error while still typing.
                if (!hasFocus) {
                    validateAuthIdInput();
                }
            }
        });

        EditText passwordInput = (EditText) _view.findViewById(R.id.auth_edit_password);
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validatePasswordInput();
                }
            }
        });

        // The flag is set either by showProgressDialog or by restoring "progressDialogShowing" in
        // onCreateDialog, so after a rotation the progress dialog fragment is looked up by the
        // same "AuthProgressDialog" tag it was shown with and pointed back at this new fragment
        // instance.
        if (_progressDialogShowing) {
            AuthProgressDialog dialog = (AuthProgressDialog)getFragmentManager().findFragmentByTag("AuthProgressDialog");
            dialog.setAuthFragment(this);
            // The authentication state may have changed while we were not in focus, so check
            // the operation currently tracked by the authentication model.
            Operation<?> op = _authenticationModel.getCurrentStateChangingOperation();
            // Any state other than FAILED counts as still running, so the handler reattaches and
            // waits; a FAILED sign-in, some other operation type, or a null operation all fall
            // through to the completion branch.
            if (op instanceof SignInOperation && op.getState() != OperationState.FAILED) {
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth In Progress.");
                // This sign in operation is actively in-progress, so we can re-connect ourselves to it.
                _handler.attach();
            } else {
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth Complete.");
                // The sign-in operation has completed or failed, or none is in progress:
                // respond to the result.
                dismissProgressDialog();
                // The progress dialog is dismissed and the handler is detached before the handler
                // is asked to respond, so it reacts with no progress UI still attached; null is
                // passed because no operation result is handed over from here.
                _handler.respondToAuthentication(null);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Each tracked error is saved under the decimal string of its edit control's view ID,
        // which is the key restoreTextWatcher reads back after recreation.
        for (int i = 0; i < _viewsWithTextWatchers.size(); i++) {
            int resourceId = _viewsWithTextWatchers.keyAt(i);
            // This reads the watcher by key rather than by index; the key came from the same
            // array, so the lookup cannot be null here.
            String errorMsg = _viewsWithTextWatchers.get(resourceId).getErrorText();
            savedInstanceState.putString(Integer.toString(resourceId), errorMsg);
        }

        if (_progressDialogShowing) {
            // Only a true value is written; an absent key reads back as false, which leaves
            // _progressDialogShowing at its default.
            savedInstanceState.putBoolean("progressDialogShowing", true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detach the handler while this prompt is not in the foreground.
        _handler.detach();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Activity activity = getActivity();
        if (activity instanceof CollectionActivity) {
            // Reset the HUD view state once the auth prompt goes away.
            ((CollectionActivity)activity).getHudViewController().resetState();
        }
    }

    /**
     * Retrieve the string which the user has entered as his or her
     * authentication ID.
     * @return the string which the user has entered as his or her
     * authentication ID.
     */
    public String getAuthId() {
        EditText authIdInput = (EditText) _view.findViewById(R.id.auth_edit_id);
        return authIdInput.getText().toString();
    }

    /**
     * Retrieve the string which the user has entered as his or her
     * authentication password.
     * @return the string which the user has entered as his or her
     * authentication password.
     */
    public String getPassword() {
        EditText passwordInput = (EditText) _view.findViewById(R.id.auth_edit_password);
        return passwordInput.getText().toString();
    }

    /**
     * Displays the given error message to the user if no error is
     * currently being displayed.
     * @param error the error to be shown to the user.
     * @return true if the error is now being shown to the user, false
     * if another error was already being displayed.
     */
    public boolean showError(String error) {
        boolean errorDisplayed = false;
        TextView errorView = (TextView) _view.findViewById(R.id.auth_error_text);
        // Only one error is shown at a time: a new error is placed only when the error view is
        // empty, and the return value tells the caller whether it now owns the shown error.
        if (errorView.getText() == null || errorView.getText().length() < 1) {
            errorView.setText(error);
            errorDisplayed = true;
        }
        return errorDisplayed;
    }

    /**
     * This method clears the currently-shown error if and only if
     * it matches the passed-in error string.
     * @param errorText the error text to be tested for and cleared.
     * @return true if the above test was passed and the error text
     * was cleared.
     */
    public boolean clearError(String errorText) {
        boolean errorCleared = false;
        TextView errorView = (TextView) _view.findViewById(R.id.auth_error_text);
        // The comparison uses CharSequence.equals against a String, so a match needs the displayed
        // text to be an equal String rather than merely the same characters.
        if (errorView.getText() != null && errorView.getText().equals(errorText)) {
            errorView.setText("");
            errorCleared = true;
        }
        return errorCleared;
    }

    /**
     * This method clears any currently-shown error and removes the
     * text watchers attached to the edit controls.
     * @return true if an error was cleared, false otherwise.
     */
    public boolean clearError() {
        boolean errorCleared = false;
        TextView errorView = (TextView) _view.findViewById(R.id.auth_error_text);
        // Every recorded watcher is scheduled for detachment, whichever error it was watching;
        // nothing happens when no error is shown.
        if (errorView.getText() != null && errorView.getText().length() > 0) {
            errorView.setText("");

            for (int i = 0; i < _viewsWithTextWatchers.size(); i++) {
                int resourceId = _viewsWithTextWatchers.keyAt(i);
                ErrorClearingTextWatcher tw = _viewsWithTextWatchers.get(resourceId);
                removeTextWatcher(resourceId, tw);
            }
            errorCleared = true;
        }
        return errorCleared;
    }

    /**
     * Shows the error message to the user for now, and asks the user to
     * fix the problem before retrying. At least one of the input
     * controls on the view must be edited.
     * @param error a description of the error the user must fix
     * before retrying.
     */
    public void showTransientError(String error) {
        // Both edit controls get a watcher because either field being edited should clear an error
        // that concerns the whole attempt, such as a rejected sign-in.
        if (showError(error)) {
            // This control wins the right to be responsible for managing this error.
            // Clear the error if the user adjusts the username or password.
            addClearingTextWatcher(R.id.auth_edit_id, error);
            addClearingTextWatcher(R.id.auth_edit_password, error);
        }
    }

    /**
     * Shows the error message to the user for now, and asks the user to
     * fix the given input control. If this error is shown, the edit control
     * with the given ID will then be the one that must be edited in order
     * to clear the error.
     * @param error a description of the error the user must fix
     * before retrying.
     * @param editTextId the View ID of the edit control that must be
     * edited in order to clear the error.
     */
    public void showTransientError(String error,
                                   int editTextId) {
        // A watcher is attached only if this error was actually shown, so an error that lost to
        // one already on screen never clears the existing one.
        if (showError(error)) {
            // This control wins the right to manage this error.
            addClearingTextWatcher(editTextId, error);
        }
    }

    /**
     * If the given error is currently being displayed to the user, clear it
     * and remove the given TextWatcher.
     * @param editTextId the ID of the control whose edits are no longer relevant
     *                   and whose TextWatcher should be removed.
     * @param textWatcher the TextWatcher to be removed.
     * @param errorText the error currently being displayed which should be
     *                  cleared.
     */
    public void clearTransientError(int editTextId,
                                    ErrorClearingTextWatcher textWatcher,
                                    String errorText) {
        // The watcher and its map entry are removed only when the shown text still equals this
        // watcher's error; if another error has replaced it, the watcher is left in place.
        if (clearError(errorText)) {
            // This control is responsible for managing the current displayed error.
            // Remove the text watcher to stop future edits.
            _viewsWithTextWatchers.delete(editTextId);
            removeTextWatcher(editTextId, textWatcher);
        }
    }

    /**
     * Ensure that a valid auth ID input has been entered. If this check fails,
     * display an error and return false.
     * @return true if the auth ID appears to be valid, false otherwise.
     */
    private boolean validateAuthIdInput() {
        EditText authIdInput = (EditText) _view.findViewById(R.id.auth_edit_id);
        // An ID made only of whitespace still passes, since only null or empty text is rejected.
        boolean isValid = !Strings.isNullOrEmpty(authIdInput.getText().toString());
        if (!isValid) {
            showTransientError(getResources().getString(R.string.authenticationBadUsername), R.id.auth_edit_id);
        }

        return isValid;
    }

    /**
     * Ensure that a valid password input has been entered. If this check fails,
     * display an error and return false.
     * @return true if the password appears to be valid, false otherwise.
     */
    private boolean validatePasswordInput() {
        String password = getPassword();
        boolean isValid = (password != null && password.length() > 0);
        if (!isValid) {
            showTransientError(getResources().getString(R.string.authenticationNoPassword), R.id.auth_edit_password);
        }

        return isValid;
    }

    /**
     * Validate that a network is available for authentication. If no network is
     * available, display an error and return false. If a network is available,
     * remove the appropriate error message and return true.
     * @return true if network access is available, false otherwise.
     */
    private boolean validateNetwork() {
        String noNetworkError = getResources().getString(R.string.authenticationNoNetwork);
        boolean hasNetwork = _networkUtils.isOnline();
        if (!hasNetwork) {
            showError(noNetworkError);
        } else {
            clearError(noNetworkError);
        }

        return hasNetwork;
    }

    /**
     * Evaluate this view's inputs to determine if they qualify,
     * to the best of our ability, to begin an authentication
     * attempt.
     * @return true if the network, auth ID and password checks all pass.
     */
    public boolean isReadyToStartAuthentication() {
        // The && short-circuits, so only the first failing check shows its error, in the order
        // network, then ID, then password.
        return validateNetwork() && validateAuthIdInput() && validatePasswordInput();
    }

    /**
     * Cause a progress dialog to be shown.
     */
    public void showProgressDialog() {
        // The flag set below is what onSaveInstanceState persists, letting a recreated fragment
        // reconnect to this progress dialog.
        AuthProgressDialog dialog = _authProgressDialogFactory.createAuthProgressDialog();
        dialog.setAuthFragment(this);
        dialog.show(getFragmentManager(), "AuthProgressDialog");
        _progressDialogShowing = true;
        DpsLog.d(DpsLogCategory.AUTH_VIEW,
                 "Now we have a dialog of: [%s]", dialog.toString());
    }

    /**
     * Dismiss any progress dialog that may be shown if such a dialog exists.
     * If one does not currently exist, nothing is dismissed. Dialog cleanup
     * is performed in either case.
     */
    public void dismissProgressDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            AuthProgressDialog dialog = (AuthProgressDialog)fragmentManager.findFragmentByTag("AuthProgressDialog");
            if (dialog != null) {
                // Dismissing while allowing state loss avoids an exception when this runs after
                // the activity has saved its state.
                dialog.dismissAllowingStateLoss();
            } else {
                DpsLog.v(DpsLogCategory.AUTH_VIEW,
                         "dismissDialog was requested, but no dialog was found to dismiss.");
            }
        } else {
            DpsLog.v(DpsLogCategory.AUTH_VIEW,
                     "dismissDialog was requested, but no fragmentmanager was found.");
        }

        // Cleanup runs even when no dialog or fragment manager was found, so the handler is always
        // detached and the flag always reset.
        cleanupAfterDialog();
    }

    /**
     * Perform cleanup related to dismissing the progress dialog.
     */
    public void cleanupAfterDialog() {
        _handler.detach();
        _progressDialogShowing = false;
    }

    private void restoreTextWatchers(Bundle savedInstanceState) {
        restoreTextWatcher(savedInstanceState, R.id.auth_edit_id);
        restoreTextWatcher(savedInstanceState, R.id.auth_edit_password);
    }

    private void restoreTextWatcher(Bundle savedInstanceState, int editTextId) {
        // A missing key yields null and no watcher is added, so a field that had no pending error
        // stays unwatched after restore.
        String errorMsg = savedInstanceState.getString(Integer.toString(editTextId));
        if (errorMsg != null) {
            addClearingTextWatcher(editTextId, errorMsg);
        }
    }

    private void addClearingTextWatcher(int id, String error) {
        EditText view = (EditText) _view.findViewById(id);
        addClearingTextWatcherToView(view, error);
    }

    /**
     * The new watcher is attached before the old one for the same view ID is looked up, and the
     * map entry is then overwritten, so each edit control has at most one watcher recorded in the
     * map at a time.
     */
    private void addClearingTextWatcherToView(EditText view, String error) {
        ErrorClearingTextWatcher tw = new ErrorClearingTextWatcher(this, view.getId(), error);
        view.addTextChangedListener(tw);

        ErrorClearingTextWatcher oldTw = _viewsWithTextWatchers.get(view.getId());

        if (oldTw != null) {
            // The old watcher's detachment is posted to the view's message queue, so it may still
            // fire on an edit made before that posted task runs.
            removeTextWatcher(view.getId(), oldTw);
            DpsLog.d(DpsLogCategory.AUTH_VIEW,
                     "Now actually removing TW for view ID [%d] with message [%s].",
                     view.getId(),
                     error);
        }
        _viewsWithTextWatchers.put(view.getId(), tw);
    }

    private void removeTextWatcher(final int editTextId, final ErrorClearingTextWatcher textWatcher) {
        final EditText foundView = (EditText) _view.findViewById(editTextId);
        // Detaching is deferred with post because this can be reached from inside an
        // ErrorClearingTextWatcher callback, and removing a listener while the EditText is
        // iterating its listeners could disturb that iteration.
        foundView.post(new Runnable() {
            @Override
            public void run() {
                foundView.removeTextChangedListener(textWatcher);
                DpsLog.d(DpsLogCategory.AUTH_VIEW,
                         "Now actually removing TW for view ID [%d] with message [%s].",
                         editTextId,
                         textWatcher.getErrorText());
            }
        });
    }

    /**
     * Returns the parsed URI when the link is usable, and null otherwise; a link with no URL, or a
     * URL without a scheme such as "example.com", is hidden instead of wired.
     */
    private Uri connectWebLink(int linkId, String destinationUrl,
                               View.OnClickListener listener) {
        TextView uiLink = (TextView) _view.findViewById(linkId);

        if (destinationUrl != null) {
            Uri uri = Uri.parse(destinationUrl);

            // A URI without a scheme cannot be resolved to an external intent, so such a link is
            // hidden rather than offered.
            if (uri != null && uri.getScheme() != null) {
                uiLink.setOnClickListener(listener);
                return uri;
            } else {
                uiLink.setVisibility(View.GONE);
            }
        } else {
            uiLink.setVisibility(View.GONE);
        }

        return null;
    }
}
