package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soldevo.locale.service.ConnectivityService;

/**
 * Notifies the {@link ConnectivityService} once Internet connectivity is available.
 */
public final class ConnectivityReceiver extends BroadcastReceiver {
	private boolean disabled = false;
	
	private ConnectivityService service;
	
	/**
	 * Private, so outside code has to use the two-argument constructor below.
	 */
	private ConnectivityReceiver(final ConnectivityService service) {
		super();

		this.service = service;
	}

	/**
	 * @param service the service to notify
	 * @param unused ignored
	 */
	public ConnectivityReceiver(final ConnectivityService service, final byte unused) {
		this(service);
	}
	
	/**
	 * Disable this {@link ConnectivityReceiver}, so that it will never start the {@link ConnectivityService}
	 */
	public final void disable() {
		disabled = true;
	}
	
	@Override
	public final void onReceive(final Context context, final Intent intent) {
		// Throws NullPointerException on a null intent, even when the receiver is disabled,
		// because this runs before the check.
		intent.toString();

		// Once disable() has run, every later broadcast is ignored, whatever the connectivity
		// state.
		if (disabled) {
			return;
		}

		// Connectivity is checked through the service's application context rather than the
		// receiver's context.
		if (ConnectivityChecker.hasInternet(service.getApplicationContext())) {
			ConnectivityService.startEtAndStopService(service);
		}
	}
}
