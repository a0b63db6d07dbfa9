package com.adobe.dpspubs.inspire.auth;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory that creates authentication handlers and injects their
 * dependencies from the application graph.
 */
@Singleton
public class AuthenticationHandlerFactory {

	@Inject ObjectGraph _applicationGraph;
	
	/**
	 * Constructor.
	 */
	@Inject
	public AuthenticationHandlerFactory() {
	}
		
	/**
	 * Stamp out an AuthenticationHandler and inject its members.
	 * @param authFragment
	 *        The authentication fragment that this handler is going to control.  The handler will call
	 *        methods on it that update the UI and the like.
	 * @return
	 *        Reference to a new instance of an AuthenticationHandler.
	 */
	public AuthenticationHandler createAuthenticationHandler(NativeAuthenticationFragment authFragment) {
		AuthenticationHandler handler = new AuthenticationHandler(authFragment);
		// Injection must come before the handler is returned, since handleAuthentication
		// dereferences the injected model.
		_applicationGraph.inject(handler);
		return handler;
	}
}
