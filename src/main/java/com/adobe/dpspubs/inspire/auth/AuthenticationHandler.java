package com.adobe.dpspubs.inspire.auth;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.ViewerException;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.SignInOperation;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import java.util.List;

import javax.inject.Inject;

/**
* Authentication handlers do the authentication heavy-lifting for
* UI elements that call for authentication options, like the
* {@link NativeAuthenticationFragment}.  They observe the sign-in
* Operations started through the {@link AuthenticationModel} and
* update the UI with the result.
*/
public class AuthenticationHandler {


	@Inject ThreadUtils _threadUtils;
	@Inject AuthenticationModel _authenticationModel;
	
	// Handle changes dispatched by authentication model, in particular changes dealing with
	// authentication operations
	private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _changeHandler = 
			new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
		@Override
		public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
			for (PropertyChange<AuthenticationModel> change : data) {
				// The property name must match the string dispatched by AuthenticationModel's
				// operation delegate, or no sign-in result ever reaches the UI.
				if (change.getPropertyName().equals("currentStateChangingOperation")) {
					Operation<?> currentOp = _authenticationModel.getCurrentStateChangingOperation();
					// Only sign-in operations are observed; sign-out operations reported on the
					// same property are ignored here.
					if (currentOp instanceof SignInOperation) {
						((SignInOperation)currentOp).getWorkDoneSignal().addOnce(_signInDoneHandler);
					}
				}
			}
		}
	};
	
	// Executed any time a sign-in operation completes
	private final Signal.Handler<Operation<Void>> _signInDoneHandler = new Signal.Handler<Operation<Void>>() {
		@Override
		public void onDispatch(Operation<Void> operation) {
			final Throwable throwable = operation.getThrowable();
			// The work-done signal may fire off the UI thread, so the throwable is captured first
			// and the fragment is updated only on the UI thread.
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					respondToAuthentication(throwable);
				}
			});
		}
	};

	// The authentication fragment associated with this handler
	private final NativeAuthenticationFragment _authFragment;

	/**
	 * Create an AuthenticationHandler with a given AuthenticationFragment.
	 * AuthenticationHandlers are created by a handler factory and injected as
	 * necessary.
	 * @param authFragment
	 *        The fragment that this AuthenticationHandler is going to handle.
	 * @throws IllegalArgumentException
	 *         If the given AuthenticationFragment is null.
	 */
	protected AuthenticationHandler(NativeAuthenticationFragment authFragment) {
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating new handler.");
		// Every later step calls methods on the fragment, so a null fragment is rejected at
		// construction rather than failing at first use.
		if (authFragment == null) {
			throw new IllegalArgumentException(
				"AuthenticationHandler must be created with a non-null AuthenticationFragment"
			);
		}
		_authFragment = authFragment;
	}
	
	/**
	 * Begin authentication.  Clears out existing errors, then,
	 * if the fragment is ready, shows progress and starts sign-in.
	 */
	public void handleAuthentication() {
		// Clear out previous errors
		_authFragment.clearError();
		// When the fragment is not ready, errors are still cleared but no dialog, observer or
		// operation is started.
		if (_authFragment.isReadyToStartAuthentication()) {
			// Pop up authentication progress dialog
			_authFragment.showProgressDialog();
			// Observe model for changes
			attach();
			// Attempt sign in
			SignInOperation op = _authenticationModel.signIn(_authFragment.getAuthId(),
					_authFragment.getPassword());
			// No operation is returned if another one is already in progress
			if (op != null) {
				// This handler may be added a second time through the change handler's addOnce,
				// and respondToAuthentication then calls detach, which removes it from the current
				// operation.
				op.getWorkDoneSignal().add(_signInDoneHandler);
			}
		}
	}
	
	/**
	 * Observe the authentication model for sign-in operations.
	 */
	public void attach() {
		// Call this before signIn, so that the currentStateChangingOperation change dispatched
		// when the operation registers is observed.
		_authenticationModel.getChangedSignal().add(_changeHandler);
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "just attached handler");
	}
	
	/**
	 * Remove model observer.
	 */
	public void detach() {
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "now detaching handler");
		_authenticationModel.getChangedSignal().remove(_changeHandler);
		// Only the operation current at detach time loses the done handler; an operation that has
		// already been replaced keeps it.
		Operation<?> oldOp = _authenticationModel.getCurrentStateChangingOperation();
		if (oldOp instanceof SignInOperation) {
			((SignInOperation)oldOp).getWorkDoneSignal().remove(_signInDoneHandler);
		}
	}

	/**
	 * Respond to result of authentication attempt
	 */
	public void respondToAuthentication(Throwable throwable) {
		// Get rid of dialog indicating authentication is underway
		_authFragment.dismissProgressDialog();
		// Close the authentication fragment if successfully authenticated
		if (_authenticationModel.isSignedIn()) {
			// State loss is allowed because this can run after the hosting activity has saved its
			// state.
			_authFragment.dismissAllowingStateLoss();
		}
		// Otherwise, display the apppropriate error message
		else {
			// Authentication failed for a temporary reason
			if (throwable instanceof ViewerException &&
					((ViewerException)throwable).temporary) {
				// The temporary message is used only when the throwable is a ViewerException
				// flagged temporary; a null throwable with no sign-in falls to the non-temporary
				// message.
				_authFragment.showTransientError(
					MainApplication.getResourceString(R.string.authenticationFailedTemporary)
				);
			}
			// Otherwise, something non-transient went wrong
			else {
				_authFragment.showTransientError(
					MainApplication.getResourceString(R.string.authenticationFailedNotTemporary)
				);
			}
		}
		// Detaching last means each handleAuthentication call gets at most one response, and the
		// next attempt must attach again.
		detach();
	}
	
}
