/*
 * Keeps the latest WPS periodic location in a single slot and broadcasts an update so the plugin
 * can take it. A new location overwrites an unread one. takeLocation returns the slot and clears
 * it, so each fix is read at most once. Once stopAccepting is called, later locations are ignored
 * and trigger no broadcast. Errors are ignored and WPS_CONTINUE is returned.
 */
package com.soldevo.locale;

import android.content.Context;

import com.skyhookwireless.wps.WPSContinuation;
import com.skyhookwireless.wps.WPSLocation;
import com.skyhookwireless.wps.WPSPeriodicLocationCallback;
import com.skyhookwireless.wps.WPSReturnCode;
import com.soldevo.locale.service.SituationService;

final class PeriodicLocationCallback implements WPSPeriodicLocationCallback {
	/**
	 * A zero-length array used only as the monitor for latestLocation.
	 */
	private final Object[] lock = new Object[0];
	private WPSLocation latestLocation = null;
	/**
	 * volatile so that the callback sees a write from stopAccepting without taking the lock.
	 */
	private volatile boolean accepting = true;
	private final Context context;

	public PeriodicLocationCallback(final Context context) {
		this.context = context;
	}

	public final WPSLocation takeLocation() {
		synchronized(lock) {
			try {
				return latestLocation;
			} finally {
				latestLocation = null;
			}
		}
	}

	@Override
	public final WPSContinuation handleWPSPeriodicLocation(
			final WPSLocation location) {
		final Object[] formatArgs = new Object[] { location };
		if(accepting) {
			synchronized(lock) {
				latestLocation = location;
			}
			SituationService.sendUpdateBroadcast(context, null, false);
		}

		return WPSContinuation.WPS_CONTINUE;
	}

	@Override
	public final void done() {
	}

	@Override
	public final WPSContinuation handleError(final WPSReturnCode error) {
		final Object[] formatArgs = new Object[] { error };
		return WPSContinuation.WPS_CONTINUE;
	}

	public final void stopAccepting() {
		accepting = false;
	}
}
