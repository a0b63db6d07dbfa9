package com.adobe.dpspubs.inspire.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.articlemodel.parser.OverlayType;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationState;
import com.adobe.dpspubs.inspire.operation.SignInOperation;
import com.adobe.dpspubs.inspire.utils.ExternalIntentHandler;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.google.common.base.Strings;

import javax.inject.Inject;

public class AuthenticationFragment extends DialogFragment {
	@Inject AuthenticationHandlerFactory _authenticationHandlerFactory;
	@Inject AuthProgressDialogFactory _authProgressDialogFactory;
	@Inject NetworkUtils _networkUtils;
	@Inject ExternalIntentHandler _externalIntentHandler;
	@Inject AuthenticationModel _authenticationModel;
	@Inject EntitlementService _entitlementService;

	// View objects and dialog state:
	private View _view = null;
	private SparseArray<ErrorClearingTextWatcher> _viewsWithTextWatchers = new SparseArray<ErrorClearingTextWatcher>(2);
	private boolean progressDialogShowing = false;

	/**
	 * Created in onCreateDialog; the handler with which the AuthenticationFragment communicates.
	 */
	private AuthenticationHandler _handler = null;

	// Web URLs from provider service:
	private Uri _createAccountUrl = null;
	private Uri _forgotPasswordUrl = null;

	/**
	 * Displays the Authentication Dialog
	 * @param activity Should be the MainActivity, but any Activity on that thread will work. Activity may be null,
	 * in which case nothing happens.
	 */
	public static void showAuthenticationDialog(Activity activity) {
		FragmentManager fragmentManager = null;
		
		// Argument checking:
		if (activity != null) {
			fragmentManager = activity.getFragmentManager();
		}

		// If it's already showing, don't show it again:
		if (fragmentManager != null) {
			// The "AuthDialog" tag keeps a second copy from stacking up.
			// executePendingTransactions commits the show at once, so a second call in the same
			// loop pass finds the fragment.
			if (fragmentManager.findFragmentByTag("AuthDialog") == null) {
				AuthenticationFragment authenticationFragment = new AuthenticationFragment();
				authenticationFragment.show(fragmentManager, "AuthDialog");
				// Without this, the show transaction stays pending and findFragmentByTag would
				// still return null for a quick repeat call.
				fragmentManager.executePendingTransactions();
			}
		}
	}

	/**
	 * Inject members
	 */
	@Override
	public void onAttach(Activity activity) {
		// Injection must happen before onCreateDialog, which uses the injected factories and
		// services.
		super.onAttach(activity);
		((MainApplication) activity.getApplicationContext()).getApplicationGraph().inject(this);
	}

	/**
	 * Builds and returns the dialog that will be displayed in the UI. Part of the fragment onCreate
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.sign_in));

		// The handler is created here and not in onAttach, so every dialog rebuild gets a new
		// handler tied to this fragment.
		_handler = _authenticationHandlerFactory.createAuthenticationHandler(this);

		/* -----------------------------------------------------------------------------
		 * Set up the actual dialog view:
		 */
		_view = getActivity().getLayoutInflater().inflate(R.layout.fragment_auth_dialog, null);

		// Button handlers for log-in:
		final Button button = (Button) _view.findViewById(R.id.sign_in);
		button.setOnClickListener(_signInButtonClickListener);
		final EditText lastFormElement = (EditText) _view.findViewById(R.id.pswd);
		lastFormElement.setOnEditorActionListener(_doneButtonHandler);

		// create account and forgot password links:
		_forgotPasswordUrl = connectWebLink(R.id.forgot_password, _entitlementService.getForgotPasswordUrl(),
				_forgotPasswordListener);
		_createAccountUrl = connectWebLink(R.id.create_new_account, _entitlementService.getCreateAccountUrl(),
				_createAccountListener);

		// If we are restoring a previous dialog state:
		if (savedInstanceState != null) {
			// Saved errors are restored as watchers only. The error TextView text itself is not
			// set here.
			restoreTextWatchers(savedInstanceState);
			if (savedInstanceState.getBoolean("progressDialogShowing"))
				progressDialogShowing = true;
		}

		builder.setView(_view);

		final Dialog dialog = builder.create();
		// ADJUST_PAN keeps the focused field visible above the keyboard without resizing the
		// dialog.
		dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	/**
	 * Part of the Fragment onResume -- what happens when the dialog is brought back into view.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Network state is checked each time the dialog returns, so the no-network message appears
		// or clears without any user input.
		validateNetwork();

		// Set up focus listeners
		final EditText authIdInput = (EditText) _view.findViewById(R.id.auth_id);
		// Focus listeners are set in onResume because _view only exists after onCreateDialog.
		// Leaving a field empty shows a transient error tied to that field.
		authIdInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					validateAuthIdInput();
				}
			}
		});
		final EditText passwordInput = (EditText) _view.findViewById(R.id.pswd);
		passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					validatePasswordInput();
				}
			}
		});
		
		// After a recreate the progress dialog fragment survives on its own, so it is rebound to
		// this new fragment instance. The cast assumes it was restored whenever the saved flag was
		// true; if it was not, this throws a NullPointerException.
		if (progressDialogShowing) {
			AuthProgressDialog dialog = (AuthProgressDialog) getFragmentManager().findFragmentByTag("AuthProgressDialog");
			dialog.setAuthFragment(this);
			Operation<?> op = _authenticationModel.getCurrentStateChangingOperation();
			// The sign-in counts as still running only if the model's current operation is a
			// SignInOperation that has not failed. In every other case, including a null
			// operation, the restored progress dialog is dismissed and the handler is given a null
			// result.
			if (op instanceof SignInOperation && op.getState() != OperationState.FAILED) {
				DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth In Progress.");
				_handler.attach();
			} else {
				DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth Complete.");
				dismissDialog();
				_handler.respondToAuthentication(null);
			}
		}
	}

	/**
	 * Part of the Fragment onSaveInstanceState
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Each error text is saved under its view id as a decimal string key. restoreTextWatcher
		// reads it back for auth_id and pswd only.
		for (int i = 0; i < _viewsWithTextWatchers.size(); i++) {
			int resourceId = _viewsWithTextWatchers.keyAt(i);
			String errorMsg = _viewsWithTextWatchers.get(resourceId).getErrorText();
			savedInstanceState.putString(Integer.toString(resourceId), errorMsg);
		}
		if (progressDialogShowing) {
			savedInstanceState.putBoolean("progressDialogShowing", true);
		}
	}

	/**
	 * Part of the Fragment onPause -- clears up the handler since the dialog is going away.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// This pairs with _handler.attach() in onResume. The handler stops calling back into the
		// fragment while it is paused.
		_handler.detach();
	}

	/**
	 * @return The Auth ID provided by the user in the associated EditText form field
	 */
	public String getAuthId() {
		final EditText authIdInput = (EditText) _view.findViewById(R.id.auth_id);
		final String authId = authIdInput.getText().toString();

		return authId;
	}

	/**
	 * @return The password provided by the user in the associated EditText form field
	 */
	public String getPassword() {
		final EditText passwordInput = (EditText) _view.findViewById(R.id.pswd);
		final String password = passwordInput.getText().toString();

		return password;
	}

	/**
	 * Display informational message in the TextView on the Auth form, unless another message is already shown.
	 * Wrapper method with similar name as showTransientError() for semantic reasons
	 * 
	 * @param error The string error message to display.
	 * @return Whether the message was displayed
	 */
	public boolean showError(String error) {
		boolean errorDisplayed = false;

		final TextView errorView = (TextView) _view.findViewById(R.id.error);
		// Only an empty error view accepts a new message, so the first error shown wins until it
		// is cleared. Watchers are only added when this returns true.
		if (errorView.getText() == null || errorView.getText().length() < 1) {
			errorView.setText(error);
			errorDisplayed = true;
		}

		return errorDisplayed;
	}

	/**
	 * Clear string from the error TextView form element, only if it matches the provided error text.
	 * 
	 * @param errorText The error text to attempt to clear
	 */
	public boolean clearError(String errorText) {
		boolean errorCleared = false;

		final TextView errorView = (TextView) _view.findViewById(R.id.error);
		// CharSequence.equals against a String matches only when getText() returns a String-equal
		// object; the error is cleared only when it is the exact text that was shown.
		if (errorView.getText() != null
				&& errorView.getText().equals(errorText)) {
			errorView.setText("");
			errorCleared = true;
		}

		return errorCleared;
	}

	/**
	 * Clears any error message in the form, regardless of what message is displayed. This must be used with care:
	 * if certain types of errors should not be wiped away by a keystroke but only explicitly, checking is required.
	 */
	public boolean clearError() {
		boolean errorCleared = false;

		final TextView errorView = (TextView) _view.findViewById(R.id.error);
		if (errorView.getText() != null
				&& errorView.getText().length() > 0) {
			errorView.setText("");
			// Every watcher is detached, but the entries stay in _viewsWithTextWatchers, so
			// onSaveInstanceState can still write their error text and restore them after a
			// rotation.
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
	 * Displays a "transient" error: shows the provided error message in the UI, and clears it
	 * when the user makes a keystroke in either of the auth form edit fields.
	 * 
	 * @param error informational message to display to the user
	 */
	public void showTransientError(String error) {
		if (showError(error)) {
			addClearingTextWatcher(R.id.auth_id, error);
			addClearingTextWatcher(R.id.pswd, error);
		}
	}

	/**
	 * Display the error message in the TextView on the Auth form, cleared when the given field is edited.
	 * 
	 * @param error The string error message to display
	 * @param editTextId The ID of the edittext view whose changes clear the error
	 */
	public void showTransientError(String error, int editTextId) {
		if (showError(error)) {
			addClearingTextWatcher(editTextId, error);
		}
	}

	/**
	 * Clears an error message from the UI, and removes the callback listener that was listening
	 * for changes in an edit text field.
	 * 
	 * @param editTextId The ID of the edittext view associated with the form entry field
	 * @param textWatcher The textwatcher that was started for that view, which should be removed
	 * @param errorText The error message being cleared.
	 */
	public void clearTransientError(int editTextId, ErrorClearingTextWatcher textWatcher, String errorText) {
		if (clearError(errorText)) {
			// The map entry is dropped at once so a new transient error on this field starts
			// fresh, even though the watcher itself is removed later through a post.
			_viewsWithTextWatchers.delete(editTextId);
			removeTextWatcher(editTextId, textWatcher);
		}
	}

	/**
	 * Check if the authentication ID input to the text box is valid, according to these criteria:
	 * - It must be provided.
	 * Errors are displayed in the UI.
	 * 
	 * @return A boolean indicating whether validation was successful
	 */
	public boolean validateAuthIdInput() {
		final EditText authIdInput = (EditText) _view.findViewById(R.id.auth_id);

		final boolean authIdExists = !Strings.isNullOrEmpty(authIdInput.getText().toString());
		// Being present is currently the only rule. Leading or trailing spaces still count as
		// input.
		final boolean authIdIsValid = authIdExists;

		if (!authIdIsValid) {
			showTransientError(getResources().getString(R.string.no_auth_id_message), R.id.auth_id);
		}

		return authIdIsValid;
	}

	/**
	 * Checks if the provided password is valid. Extremely basic criteria/spec exists: - It must
	 * be provided. Errors are displayed in the UI.
	 * 
	 * @return A boolean indicating whether validation was successful
	 */
	public boolean validatePasswordInput() {
		final String password = getPassword();

		final boolean passwordExists = password != null
				&& password.length() > 0;
		final boolean passwordIsValid = passwordExists;

		if (!passwordIsValid) {
			showTransientError(getResources().getString(R.string.no_password_message), R.id.pswd);
		}

		return passwordIsValid;
	}

	/**
	 * Checks network connectivity and shows or clears the no-network error. Returns true if connected.
	 */
	public boolean validateNetwork() {
		final String noNetworkError = getResources().getString(R.string.no_network_message);
		// A no-network message is shown only if no other error is already displayed, and it is
		// cleared only if it is the exact text currently shown.
		boolean hasNetwork = _networkUtils.isOnline();

		if (!hasNetwork) {
			showError(noNetworkError);
		} else {
			clearError(noNetworkError);
		}

		return hasNetwork;
	}

	/**
	 * If the authentication dialog is in a "working" state, this displays a progress dialog in
	 * the UI to let the user know work is being done.
	 */
	public void showProgressDialog() {
		AuthProgressDialog dialog = _authProgressDialogFactory.createAuthProgressDialog();
		dialog.setAuthFragment(this);
		dialog.show(getFragmentManager(), "AuthProgressDialog");
		progressDialogShowing = true;
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now we have a dialog of: [%s]", dialog.toString());
	}

	/**
	 * Dismiss the UI progress dialog previously started with showProgressDialog
	 */
	public void dismissDialog() {
		final FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager != null) {
			final AuthProgressDialog dialog = (AuthProgressDialog) fragmentManager.findFragmentByTag("AuthProgressDialog");
			if (dialog != null) {
				// State-loss dismissal allows this to run after onSaveInstanceState, for example
				// when sign-in finishes in the background.
				dialog.dismissAllowingStateLoss();
			} else {
				DpsLog.v(DpsLogCategory.AUTH_VIEW, "dismissDialog was requested, but no dialog was found to dismiss.");
			}
		} else {
			DpsLog.v(DpsLogCategory.AUTH_VIEW, "dismissDialog was requested, but no fragmentmanager was found.");
		}
		// Cleanup runs even when no dialog or FragmentManager was found, so progressDialogShowing
		// is always reset.
		this.cleanupAfterDialog();
	}

	/**
	 * Anything that needs to be done after a dialog is dismissed
	 */
	public void cleanupAfterDialog() {
		_handler.detach();
		progressDialogShowing = false;
	}

	private void restoreTextWatchers(Bundle savedInstanceState) {
		restoreTextWatcher(savedInstanceState, R.id.auth_id);
		restoreTextWatcher(savedInstanceState, R.id.pswd);
	}

	private void restoreTextWatcher(Bundle savedInstanceState, int editTextId) {
		String errorMsg = savedInstanceState.getString(Integer.toString(editTextId));
		if (errorMsg != null) {
			addClearingTextWatcher(editTextId, errorMsg);
		}
	}

	private void addClearingTextWatcher(int id, String error) {
		EditText view = (EditText) _view.findViewById(id);
		addClearingTextWatcherToView(view, error);
	}

	private void addClearingTextWatcherToView(EditText view, String error) {
		ErrorClearingTextWatcher tw = new ErrorClearingTextWatcher(this, view.getId(), error);
		view.addTextChangedListener(tw);
		// The new watcher is attached before the old one is looked up, so the field never goes
		// without a watcher. The old one is detached later through a post, which leaves at most
		// one entry per view id in the map.
		ErrorClearingTextWatcher oldTw = _viewsWithTextWatchers.get(view.getId());

		// Remove the old one in this view ID...
		if (oldTw != null) {
			removeTextWatcher(view.getId(), oldTw);
			DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", view.getId(), error);
		}

		_viewsWithTextWatchers.put(view.getId(), tw);
	}

	/**
	 * Removes the given text watcher from the view, deferred by posting to the view.
	 * 
	 * @param editTextId View on which to remove the watcher
	 * @param textWatcher TextWatcher to remove
	 */
	private void removeTextWatcher(final int editTextId, final ErrorClearingTextWatcher textWatcher) {

		final EditText foundView = (EditText) _view.findViewById(editTextId);
		// Removal is posted rather than done at once because this can run from inside a watcher's
		// own callback while the EditText is still iterating its listener list; the watcher stays
		// attached until the view's message queue runs.
		foundView.post(new Runnable() {
			public void run() {
				foundView.removeTextChangedListener(textWatcher);
				DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", editTextId, textWatcher.getErrorText());
			}
		});
	}

	// Functions relevant to setting up and removing Web Links:
	private Uri connectWebLink(int linkId, String destinationUrl, View.OnClickListener listener) {
		TextView uiLink = (TextView) _view.findViewById(linkId);
		if (destinationUrl != null) {
			Uri uri = Uri.parse(destinationUrl);
			// A URL without a scheme hides the link, the same as a null URL. The returned Uri is
			// null in both cases.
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
	// Actual complete definitions of link-handling
	private View.OnClickListener _forgotPasswordListener = new View.OnClickListener() {
		public void onClick(View v) {
			_externalIntentHandler.handleUriWithAnalytics(_forgotPasswordUrl, null, OverlayType.APPLICATION);
		}
	};
	private View.OnClickListener _createAccountListener = new View.OnClickListener() {
		public void onClick(View v) {
			_externalIntentHandler.handleUriWithAnalytics(_createAccountUrl, null, OverlayType.APPLICATION);
		}
	};
	// Auth page button configurations:
	private View.OnClickListener _signInButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			_handler.handleAuthentication();
		}
	};
	private EditText.OnEditorActionListener _doneButtonHandler = new EditText.OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Sign-in fires on the IME Done action or a hardware Enter key. Returning false lets
			// the default editor handling still run.
			if (actionId == EditorInfo.IME_ACTION_DONE
					|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				_handler.handleAuthentication();
			}
			return false;
		}
	};

}
