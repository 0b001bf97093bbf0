package com.soldevo.locale;

/**
 * Thrown by the thread asserts when code runs on the wrong side of the main thread: either work
 * that belongs on the main thread runs elsewhere, or background work runs on the main thread.
 */
public final class MainThreadException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public MainThreadException() {
		super("Called on the wrong thread (main thread check failed)"); //$NON-NLS-1$
	}
}
