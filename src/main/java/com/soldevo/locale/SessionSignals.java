/*
 * Turns scan start and restart events into tasks posted to the session handler, so dispatcher
 * creation always runs on the session looper.
 */
package com.soldevo.locale;

final class SessionSignals implements ScanStateListener {

	final LocationSessionHandler session;

	SessionSignals(final LocationSessionHandler parent) {
		super();
		this.session = parent;
	}

	@Override
	public final void onScanStarted() {
		this.session.post(new ServiceStartTask(this));
	}

	@Override
	public final void onScanRestarted() {
		this.session.post(new ServiceRestartTask(this));
	}
}
