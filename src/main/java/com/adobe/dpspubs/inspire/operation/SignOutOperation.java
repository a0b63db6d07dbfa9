/*
 * Signs the current user out by calling logout on the injected AuthenticationProvider, which its
 * adapter must set before doWork runs.
 */
package com.adobe.dpspubs.inspire.operation;

import com.adobe.dpspubs.inspire.auth.AuthenticationProvider;

import javax.inject.Inject;

/**
 * Sign the current user out.
 */
public class SignOutOperation extends Operation<Void> {

	protected SignOutOperation() {
		super(true);
	}

	@Inject AuthenticationProvider _authenticationProvider;

	@Override
	protected void doWork() throws Throwable {
		_authenticationProvider.logout();
	}
}
