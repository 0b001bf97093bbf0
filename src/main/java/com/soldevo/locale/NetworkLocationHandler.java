/*
 * Runs at most one network-provider request at a time on the worker looper passed in. Message 10
 * starts a request for the callback in msg.obj, 11 cancels it without reporting, and 12 is a
 * timeout that reports a null-location fix. NetworkLocationListener reports real fixes and
 * provider-disabled events through finish. Because finish acts only while active is set, only the
 * first of fix, timeout, disable or cancel reaches the callback.
 */
package com.soldevo.locale;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * LocationHandler for Network locations.
 */
final class NetworkLocationHandler extends Handler {

	/**
	 * Constructor.
	 *
	 * @param looper The handler thread's looper.
	 * @param context The application context to use.
	 */
	public NetworkLocationHandler(final Looper looper, final Context context) {
		super(looper);

		this.context = context;

		this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

		this.locationManager = (LocationManager) this.context
				.getSystemService(Context.LOCATION_SERVICE);

		final Set<String> providers = new HashSet<String>();
		providers.add(LocationManager.NETWORK_PROVIDER);

		this.providerSet = Collections.unmodifiableSet(providers);
	}

	private final Context context;

	/**
	 * Whether or not a request is in progress.
	 */
	private boolean active = false;

	private LocationCallback callback = null;

	private NetworkLocationListener listener = null;

	private final LocationManager locationManager;

	/*
	 * package
	 */long startTime;

	/*
	 * package
	 */final Set<String> providerSet;

	/**
	 * Ends the current request and reports the result.
	 *
	 * @param loc Data to call on.
	 */
	final void finish(final LocationFix loc) {
		if (this.active) {
			this.active = false;

			// Clearing enabled makes the listener ignore any update that was already queued.
			this.listener.enabled = false;

			this.locationManager.removeUpdates(this.listener);
			this.listener = null;

			// Removes the pending timeout so it cannot end a later request.
			this.removeMessages(12);

			if (loc != null) {
				this.callback.onLocation(loc);
			}

			this.callback = null;
		}
	}

	@Override
	public final void handleMessage(final Message msg) {
		switch (msg.what) {
		case 10:
			final LocationCallback callback = (LocationCallback) msg.obj;

			// A start while a request is active is ignored, and that second callback never gets a
			// result.
			if (!this.active) {
				(new Object[1])[0] = LocationManager.NETWORK_PROVIDER;

				this.active = true;
				this.callback = callback;
				this.startTime = SystemClock.elapsedRealtime();

				this.listener = new NetworkLocationListener(this, this.context);

				// Timeout is 15 s when ConnectivityChecker reports internet, 7 s otherwise.
				if (ConnectivityChecker.hasInternet(this.context)) {
					this.sendEmptyMessageDelayed(12, 15000L);
				} else {
					this.sendEmptyMessageDelayed(12, 7000L);
				}

				// Gingerbread and later ask for a single update; older releases get continuous
				// updates until finish calls removeUpdates. Both deliver on the same worker looper
				// this handler uses.
				if (PluginUtils.isGingerbreadOrLater()) {
					this.locationManager.requestSingleUpdate(
							LocationManager.NETWORK_PROVIDER, this.listener,
							NetworkLocationProvider.workerThread.getLooper());
				} else {
					this.locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, 0L, 0.0f,
							this.listener,
							NetworkLocationProvider.workerThread.getLooper());
				}
			}
			break;
		case 11:
			this.finish(null);
			break;
		case 12:
			final LocationFix loc = new LocationFix(null, this.startTime,
					SystemClock.elapsedRealtime(),
					LocationManager.NETWORK_PROVIDER, this.providerSet, 0, 0,
					0);
			this.finish(loc);
			break;
		// Any other message code is a programming error and throws.
		default:
			throw new RuntimeException("Fell through switch statement");
		}
	}
}
