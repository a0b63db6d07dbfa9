/*
 * Signs a user in by handing the stored username and password to the injected
 * AuthenticationProvider, and marks itself cancelable.
 */
package com.adobe.dpspubs.inspire.operation;

import com.adobe.dpspubs.inspire.auth.AuthenticationProvider;

import javax.inject.Inject;

/**
 * Sign the user in with given username and password.
 */
public class SignInOperation extends Operation<Void> {

	protected SignInOperation(String username, String password) {
		super(true);
		_username = username;
		_password = password;
		// Sets the inherited _isCancelable flag, which the sign-out operation leaves untouched.
		this._isCancelable = true;
	}

	private final String _username;
	private final String _password;

	@Inject AuthenticationProvider _authenticationProvider;

	@Override
	protected void doWork() throws Throwable {
		_authenticationProvider.authenticate(_username, _password, null);
	}
}
