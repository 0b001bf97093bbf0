/*
 * Registration callback for WPS.registerUser that ignores success and completion. handleError
 * returns WPS_CONTINUE, so an error does not stop WPS.
 */
package com.soldevo.locale;

import com.skyhookwireless.wps.RegistrationCallback;
import com.skyhookwireless.wps.WPSContinuation;
import com.skyhookwireless.wps.WPSReturnCode;

final class SkyhookRegistrationCallback implements RegistrationCallback {
	@Override
	public final WPSContinuation handleError(final WPSReturnCode error) {
		return WPSContinuation.WPS_CONTINUE;
	}

	@Override
	public final void done() {
	}

	@Override
	public final void handleSuccess() {
	}
}
