package com.soldevo.locale;

/**
 * Thrown when an internal assertion about the program's state does not hold.
 */
public final class AssertionException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public AssertionException() {
		super("Internal assertion failed"); //$NON-NLS-1$
	}
}
