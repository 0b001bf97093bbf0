package com.soldevo.locale;

/**
 * Callback to invoke an async action.
 */
public interface Callback {

	/**
	 * Invoke the action.
	 */
	public void call();
}// end interface
