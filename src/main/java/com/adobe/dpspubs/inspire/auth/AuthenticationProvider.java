package com.adobe.dpspubs.inspire.auth;

import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;

/**
 * Interface which an entity providing authentication services must
 * implement. The authentication model holds a reference to an instance
 * of an authentication provider.
 * For allowing the {@link com.adobe.dpspubs.inspire.auth.AuthenticationModel}
 * to decide what to display, an authentication provider must keep track
 * its state in terms of three properties:
 * <ul>
 *     <li><em>isAuthenticationEnabled</em>: Is the underlying system
 *     enforcing logins?</li>
 *     <li><em>isAuthenticationUsingWebView</em>: Does authentication
 *     involve using a web view to provide a user-facing authentication
 *     mechanism (e.g., OAuth), or does it require rendering native UI
 *     elements (e.g., username and password fields)?</li>
 *     <li><em>isAuthenticated</em>: Is the current user logged in?</li>
 * </ul>
 * Additionally, a signal is required. This signal must signal any time
 * authentication state changes. An object implementing this interface
 * must also make available a reference to the signal that dispatches
 * these signals. For identification, this object must be listed as the
 * type which parametizes the signal.
 * Finally, this interface provides two methods:
 * <ul>
 *     <li><em>authenticate</em>: Given an identifier, password, and some other
 *     data bundle, log into the underlying authentication system.</li>
 *     <li><em>logout</em>: Log out of the underlying authentication system.</li>
 * </ul>
 */
public interface AuthenticationProvider {
    /**
     * Is the underlying authentication system enforcing authentication?
     * @return
     * True indicates that the underlying system is enforcing authentication;
     * false indicates that the underlying system is not.
     */
    boolean isAuthenticationEnabled();

    /**
     * Is authentication with the underlying system currently using a web view?
     * @return
     * True if the current implementation uses a web view to provide the actual
     * authentication mechanism; otherwise, false.
     */
    boolean isAuthenticationUsingWebView();

    /**
     * Is the currently logged-in user authenticated?
     * @return
     * True if the user is logged in; otherwise, false.
     */
    boolean isAuthenticated();

    /**
     * Get the signal which dispatches when the return values of {@code isAuthenticationEnabled}
     * and/or {@code isAuthenticated} changes.
     * @return
     * Reference to signal that dispatches changes to above.
     */
    Signal<PropertyChange<AuthenticationProvider>> getChangedSignal();

    /**
     * Attempt to authenticate with the underlying authentication system.
     * @param identifier
     * The identifier that the user is using to log in.
     * @param password
     * The password the user uses to log in.
     * @param otherInfo
     * Other information the authentication service wants.
     * @return
     * True indicates authentication was successful; false indicates it wasn't.
     * @throws Exception
     * Thrown if authentication failed. The exception gives an indication of the
     * failure.
     */
    boolean authenticate(String identifier, String password, String otherInfo) throws Exception;

    /**
     * Log out of the underlying authentication system.
     */
    void logout();
}
