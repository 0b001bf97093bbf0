package com.soldevo.locale;

/**
 * Thrown when a method that must run on the main thread is called from another thread.
 */
public final class WrongThreadException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public WrongThreadException() {
		super("Called on the wrong thread; this must run on the main thread"); //$NON-NLS-1$
	}
}
