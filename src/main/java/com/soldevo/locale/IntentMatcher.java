package com.soldevo.locale;

import android.content.Intent;

/**
 * Interface for matching an Intent.
 */
public interface IntentMatcher {
	/**
	 * Returns true if the given Intent satisfies this matcher.
	 */
	public boolean matches(Intent intent);
}// end interface
