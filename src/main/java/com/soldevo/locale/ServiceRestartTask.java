/*
 * Runs on the session looper after SessionSignals.onScanRestarted. If these signals are still the
 * session's gpsSession, it installs a new LocationDispatcher as wifiSession and starts it with
 * processLocations. The replaced dispatcher then ignores late results through its own wifiSession
 * check.
 */
package com.soldevo.locale;

import android.os.Looper;

final class ServiceRestartTask implements Runnable {

	/**
	 * Constructor.
	 *
	 * @param signals The session signals.
	 */
	ServiceRestartTask(final SessionSignals signals) {
		super();
		this.signals = signals;
	}

	private SessionSignals signals;

	@Override
	public final void run() {
		if (Looper.myLooper() != ServiceRestartTask.this.signals.session
				.getLooper()) {
			throw new MainThreadException();
		}

		// Signals that are no longer the session's gpsSession do nothing.
		if (this.signals == ServiceRestartTask.this.signals.session.gpsSession) {
			final LocationDispatcher provider = new LocationDispatcher(
					ServiceRestartTask.this.signals.session.context,
					ServiceRestartTask.this.signals.session,
					ServiceRestartTask.this.signals.session.callback,
					ServiceRestartTask.this.signals.session.sessionTracker,
					ServiceRestartTask.this.signals.session.settings);

			ServiceRestartTask.this.signals.session.wifiSession = provider;

			ServiceRestartTask.this.signals.session.wifiSession
					.processLocations();
		}
	}
}
