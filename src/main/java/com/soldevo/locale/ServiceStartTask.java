/*
 * Runs on the session looper after SessionSignals.onScanStarted. If these signals are still the
 * session's gpsSession, it installs a new LocationDispatcher as wifiSession and starts it with
 * processLocations.
 */
package com.soldevo.locale;

import android.os.Looper;

final class ServiceStartTask implements Runnable {

	/**
	 * Constructor.
	 *
	 * @param signals The session signals.
	 */
	ServiceStartTask(final SessionSignals signals) {
		super();
		this.signals = signals;
	}

	private SessionSignals signals;

	@Override
	public final void run() {
		if (Looper.myLooper() != ServiceStartTask.this.signals.session
				.getLooper()) {
			throw new MainThreadException();
		}

		// Signals that are no longer the session's gpsSession do nothing.
		if (this.signals == ServiceStartTask.this.signals.session.gpsSession) {
			final LocationDispatcher provider = new LocationDispatcher(
					ServiceStartTask.this.signals.session.context,
					ServiceStartTask.this.signals.session,
					ServiceStartTask.this.signals.session.callback,
					ServiceStartTask.this.signals.session.sessionTracker,
					ServiceStartTask.this.signals.session.settings);

			ServiceStartTask.this.signals.session.wifiSession = provider;

			ServiceStartTask.this.signals.session.wifiSession
					.processLocations();
		}
	}
}
