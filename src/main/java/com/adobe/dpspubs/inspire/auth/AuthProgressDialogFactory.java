package com.adobe.dpspubs.inspire.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
* Factory that stamps out authentication progress dialog fragments.
* Each call returns a new dialog instance.
*/
@Singleton
public class AuthProgressDialogFactory {

	/**
	 * Constructor for factory.
	 */
	@Inject
	public AuthProgressDialogFactory() {
	}

	/**
	 * Create an authentication progress dialog to be
	 * displayed.
	 * @return a new instance of an authentication
	 * progress dialog.
	 */
	public AuthProgressDialog createAuthProgressDialog() {
		// No caching happens here, so callers that need to dismiss a dialog must keep the instance
		// they were given.
		return new AuthProgressDialog();
	}
	
}
