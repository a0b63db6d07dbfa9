package com.adobe.dpspubs.inspire.auth;

import android.text.Editable;
import android.text.TextWatcher;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;

/**
* TextWatcher that asks the authentication fragment to clear the
* error tied to a view once that view's text changes.
*/
public class ErrorClearingTextWatcher implements TextWatcher {

	// The error text message this TextWatcher is associated with
	private String _errorText = null;
	
	// The view for which this TextWatcher is associated with
	private int _myViewId = -1;
	
	// Reference to the AuthenticationFragment that created this
	// TextWatcher
	private NativeAuthenticationFragment _authFragment = null;
	
	/**
	 * Make a new ErrorClearingTextWatcher
	 * @param myViewId
	 *        the R.id.* for the view with which this watcher is associated
	 * @param myError
	 *        the error message associated with this watcher
	 */
	public ErrorClearingTextWatcher(NativeAuthenticationFragment authFragment, int myViewId, String myError) {
		// The fragment is kept so that it can be told to clear the error; the watcher itself never
		// modifies the view.
		_authFragment = authFragment;
		_myViewId = myViewId;
		_errorText = myError;
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating TW for view ID [%d] with message [%s].", _myViewId, _errorText);
	}
	
	/**
	 * Callback for UI elements changing, in this case on changing view 
	 * with the ID of {@link #_myViewId}, since errors tied to that field
	 * can be removed.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		// The watcher passes itself so that the fragment can unregister it; the message is passed
		// so that only this watcher's error is cleared.
		_authFragment.clearTransientError(_myViewId, this, _errorText);
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Calling to remove TW for view ID [%d] with message [%s].", _myViewId, _errorText);
	}

	/**
	 * Not used.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * Not used.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	/**
	 * Get the error text corresponding to this TextWatcher.
	 * @return
	 *        The string text of said error.
	 */
	public String getErrorText() {
		return _errorText;
	}
}
