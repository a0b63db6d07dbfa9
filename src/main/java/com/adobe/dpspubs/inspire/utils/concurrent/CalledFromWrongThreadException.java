/*
 * Unchecked exception that only carries a message, so callers need not declare it.
 */
package com.adobe.dpspubs.inspire.utils.concurrent;

public class CalledFromWrongThreadException extends RuntimeException {
	private static final long serialVersionUID = -2198043386254966905L;

	public CalledFromWrongThreadException(final String message) {
		super(message);
	}
}
