/*
 * Checked exception carrying only a message, for an invalid bundle.
 */
package com.soldevo.locale;

public final class BundleException extends Exception {

	public BundleException(String message) {
		super(message);
	}
}
